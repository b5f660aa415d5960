/*
 * Holds per-thread state shared by the invoke chain filters through the single instance. The
 * provider filter stores the time it received a call and the node decoded from its caller. A
 * consumer filter on the same thread reads them to build child nodes. removeContext clears both
 * values.
 */
package com.cyriro.zsmart.dubbo.invokechain;

public class InvokeChainContext {

    public static final String INVOKE_CHAIN_NODE_KEY = "invokeChainNode";

    public static final InvokeChainContext instance = new InvokeChainContext();

    //ThreadLocal绑定，用于存储当前线程
    private final ThreadLocal<Long> providerReceiveTime = new ThreadLocal<Long>();

    private final ThreadLocal<InvokeChainNode> invokeChainNode = new ThreadLocal<InvokeChainNode>();

    public Long getProviderReceiveTime() {
        return providerReceiveTime.get();
    }

    public void setProviderReceiveTime(Long value) {
        providerReceiveTime.set(value);
    }

    public void removeContext() {
        this.providerReceiveTime.remove();
        this.invokeChainNode.remove();
    }

    public InvokeChainNode getInvokeChainNode() {
        return this.invokeChainNode.get();
    }

    public void setInvokeChainNode(InvokeChainNode value) {
        this.invokeChainNode.set(value);
    }


}
