/*
 * For each consumer call with checktimeout enabled, builds a node holding the call's timeout
 * budget and the time already used along the invoke chain. The node is sent as JSON in the
 * invokeChainNode attachment for the provider filter to read. When the call is made inside a
 * provider call, the thread-bound node and receive time from InvokeChainContext become the parent.
 * The parent's used time is measured up to now, and the chain's total budget is inherited. The new
 * node is also set as the child of the parent's ProviderTimeoutTimer, and the timer is told when
 * the child returns, so the scanner can tell which call ran out of time.
 */
package com.cyriro.zsmart.dubbo.invokechain;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyriro.zsmart.dubbo.filter.TraceFilter;

@Activate(group = {"consumer"})
public class ConsumerInvokeChainFilter extends TraceFilter implements Filter {

    private final InvokeChainContext invokeChainContext = InvokeChainContext.instance;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        URL url = invoker.getUrl();
        // This is off by default, so without checktimeout=true the call passes straight through
        // with no node, attachment or timer.
        boolean checktimeout = url.getParameter("checktimeout", false);
        if (!checktimeout) {
            return invoker.invoke(invocation);
        }
        int totalTimeout = 0;
        long totalUsedTime = 0;
        //获得consumer端发起调用的时间
        long consumerSendTime = System.currentTimeMillis();
        //获得服务订阅者url取得服务的方法
        RpcContext context = RpcContext.getContext();
        String  methodName = context.getMethodName();
        // This is the per-method timeout from the URL, falling back to Dubbo's default timeout.
        int timeout = url.getMethodParameter(methodName, "timeout", Constants.DEFAULT_TIMEOUT);
        InvokeChainNode parentNode = invokeChainContext.getInvokeChainNode();
        // With no thread-bound node this call starts the chain, so its own timeout is the whole
        // budget.
        if ( parentNode == null ) {
            totalTimeout = timeout;
        } else {
            totalTimeout = parentNode.getTotalTimeout();
            Long providerReceiveTime = invokeChainContext.getProviderReceiveTime();
            // E.g. the provider received its call at 1000 ms and this call starts at 1250, so the
            // parent used 250 ms. If the grandparent's total was 400, the parent's total becomes
            // 650.
            long parentNodeUsedTime = consumerSendTime - providerReceiveTime;
            parentNode.setCurrentNodeUsedTime(parentNodeUsedTime);
            long formerlyUsedTime = 0;
            if (parentNode.getParentNode() != null){
                formerlyUsedTime = parentNode.getParentNode().getTotalUsedTime();
            }
            totalUsedTime = formerlyUsedTime + parentNode.getCurrentNodeUsedTime();
            parentNode.setTotalUsedTime(totalUsedTime);
        }
        InvokeChainNode node = new InvokeChainNode();
        node.setInterfaceName(url.getServiceInterface());
        node.setGroup(url.getParameter("group"));
        node.setVersion(url.getParameter("version"));
        node.setMethodName(methodName);
        node.setTimeout(timeout);
        node.setTotalTimeout(totalTimeout);
        // This node's own time stays unknown (0) until a scanner measures it.
        node.resetCurrentNodeUsedTime();
        // totalUsedTime is still 0 only at a chain root, so the reset keeps it 0 and prints "?"
        // instead of the setter's minimum of 1.
        if (totalUsedTime == 0){
            node.resetTotalUsedTime();
        }else {
            node.setTotalUsedTime(totalUsedTime);
        }
        node.setParentNode(parentNode);
        // The parent is serialized through its getter too, so the attachment carries the whole
        // ancestry.
        JSONObject nodeJson = (JSONObject)JSON.toJSON(node);
        // Set on RpcContext, as Dubbo copies its attachments over the invocation's.
        context.setAttachment(InvokeChainContext.INVOKE_CHAIN_NODE_KEY,nodeJson.toString());
        //将当前consumerNode赋给parentNode的ChildNode
        if (parentNode != null){
            // A timer exists only while the parent provider call is being watched; the scanner
            // removes it once it fires or sees a result.
            ProviderTimeoutTimer timer = ProviderTimeoutTimer.TIMERS.get(parentNode.getId());
            if (timer != null){
                timer.setChildNode(node);
            }
        }
        try {
            Result result = invoker.invoke(invocation);
            if (parentNode != null) {
                ProviderTimeoutTimer timer = ProviderTimeoutTimer.TIMERS.get(parentNode.getId());
                if (timer != null){
                    // This is set only when invoke returns, so a later budget overrun is blamed on
                    // the parent rather than the child.
                    timer.setChildNodeComplete(true);
                }
            }
            return result;
        } catch (RpcException e) {
            throw e;
        }
    }
}
