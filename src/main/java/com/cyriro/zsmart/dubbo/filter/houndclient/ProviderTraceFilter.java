/*
 * Wraps each Dubbo provider call in a server-side span that continues the consumer's trace. It
 * rebuilds the trace context from the traceId and rpcId attachments written by
 * ConsumerTraceFilter. It names the span from the service key and the methodName attachment. The
 * span begins with the arguments and ends with a thrown runtime exception or with the result's
 * exception or value. The context is finished in the outer finally once the call reaches it.
 */
package com.cyriro.zsmart.dubbo.filter.houndclient;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.ztesoft.zsmart.hound.client.HoundClient;
import com.ztesoft.zsmart.hound.client.HoundClientContext;
import com.ztesoft.zsmart.hound.client.HoundInvocation;
import com.ztesoft.zsmart.hound.client.InvocationType;
import com.cyriro.zsmart.dubbo.filter.TraceUtils;
import com.cyriro.zsmart.dubbo.model.ServiceId;

@Activate(group = {"provider"})
public class ProviderTraceFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        //初始化跟踪上下文
        String traceId = invocation.getAttachment("traceId");
        // Both ids are null when the caller sent no such attachments.
        String rpcId = invocation.getAttachment("rpcId");
        HoundClientContext context = HoundClient.createContext(traceId, rpcId);

        URL url = invoker.getUrl();
        ServiceId serviceId = TraceUtils.getServiceId(url);
        // The method name is taken from the consumer's attachment, so this span's name equals the
        // consumer span's name.
        String methodName = invocation.getAttachment("methodName");
        String rpcName = serviceId.getServiceKey() + "-" + methodName;

        //创建跟踪子调用
        HoundInvocation houndInvocation = HoundClient.createInvocation("dubbo", rpcName, InvocationType.Server);
        String application = url.getParameter("application");
        houndInvocation.setAppName(application);

        try {
            Result result = null;
            try {
                houndInvocation.begin(invocation.getArguments());

                //执行函数调用，可能抛出RpcException异常
                result = invoker.invoke(invocation);
            } catch (RuntimeException e) {
                houndInvocation.finish(e, e);

                //将异常传递
                throw e;
            }
            //正常执行完成
            finally {
                // result is null only when invoke threw and the catch already finished the span,
                // so the span is finished once.
                if (result != null) {
                    Throwable t = result.getException();
                    if (t != null) {
                        houndInvocation.finish(t, t);
                    } else {
                        houndInvocation.finish(result.getValue());
                    }
                }
            }

            return result;

        } finally {
            // Closes the context built from the caller's ids whether the call returned or threw.
            context.finish();
        }

    }
}
