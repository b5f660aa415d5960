package com.cyriro.zsmart.dubbo.invokechain;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.cyriro.zsmart.dubbo.filter.TraceFilter;

/**
 * Provider filter that stores the receive time and the incoming chain node for this thread and
 * registers a timeout timer for the call.
 */
@Activate(group = {"provider"})
public class ProviderInvokeChainFilter extends TraceFilter implements Filter {

    private final InvokeChainContext invokeChainContext = InvokeChainContext.instance;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        URL url = invoker.getUrl();
        boolean checktimeout = url.getParameter("checktimeout", false);
        if (!checktimeout) {
            return invoker.invoke(invocation);
        }
        //记录Provider端提供Provider服务的时间，方便计算consumer方的时延
        Long providerReceiveTime = System.currentTimeMillis();
        // Set when this provider runs nested in another provider call on the same thread, e.g. through injvm.
        InvokeChainNode outerNode = invokeChainContext.getInvokeChainNode();
        Long outerReceiveTime = invokeChainContext.getProviderReceiveTime();
        // Read by ConsumerInvokeChainFilter on this thread to measure how long the provider ran
        // before calling out.
        invokeChainContext.setProviderReceiveTime(providerReceiveTime);
        String nodeJsonStr = invocation.getAttachment(InvokeChainContext.INVOKE_CHAIN_NODE_KEY);
        // With no attachment the string and the node are null, and the call runs with no timer.
        InvokeChainNode node = JSON.parseObject(nodeJsonStr, InvokeChainNode.class);
        invokeChainContext.setInvokeChainNode(node);
        ProviderTimeoutTimer timer = node == null ? null : new ProviderTimeoutTimer(node);

        try {
            Result result = invoker.invoke(invocation);
            // Only a normal return sets the result; on an exception the timer stays registered
            // until the scanner sees its time run out.
            if (timer != null) {
                timer.setResult(result);
            }
            return result;
        } catch (RpcException e) {
            throw e;
        } finally {
            // Clears the thread state on every path so pooled threads do not carry it over, and
            // puts back the outer call's state of a nested call.
            invokeChainContext.removeContext();
            if (outerNode != null) {
                invokeChainContext.setInvokeChainNode(outerNode);
                invokeChainContext.setProviderReceiveTime(outerReceiveTime);
            }
        }
    }
}
