/*
 * Wraps each Dubbo consumer call in a client-side trace span. It opens a trace context and creates
 * a client invocation named from the service key and method. It passes the trace id, span id and
 * method name to the provider as attachments. The span begins with the call arguments and is
 * finished once, either in the catch with a thrown runtime exception or in the finally with the
 * result's exception or value. The trace context is finished in the outer finally on every path.
 */
package com.cyriro.zsmart.dubbo.filter.houndclient;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.ztesoft.zsmart.hound.client.HoundClient;
import com.ztesoft.zsmart.hound.client.HoundClientContext;
import com.ztesoft.zsmart.hound.client.HoundInvocation;
import com.ztesoft.zsmart.hound.client.InvocationType;
import com.cyriro.zsmart.dubbo.filter.TraceUtils;
import com.cyriro.zsmart.dubbo.model.ServiceId;

@Activate(group = {"consumer"})
public class ConsumerTraceFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) {

        //创建跟踪上下文
        HoundClientContext context = HoundClient.createContext();

        try {
            URL url = invoker.getUrl();
            RpcContext rpcContext = RpcContext.getContext();
            ServiceId serviceId = TraceUtils.getServiceId(url);
            String methodName = rpcContext.getMethodName();
            // The span name is the service key and the method joined by a hyphen, e.g. key K and
            // method hello give "K-hello". ProviderTraceFilter builds the same name from the
            // methodName attachment, so both sides match.
            String rpcName = serviceId.getServiceKey() + "-" + methodName;

            //创建跟踪子调用
            HoundInvocation houndInvocation = HoundClient.createInvocation("dubbo", rpcName, InvocationType.Client);
            // This is null when the URL carries no application parameter.
            String application = url.getParameter("application");
            houndInvocation.setAppName(application);

            //将跟踪相关信息植入RpcInvocation
            // These three attachment keys must match the ones ProviderTraceFilter reads, or the
            // provider starts an unlinked trace. Set on RpcContext, as Dubbo copies its attachments
            // over the invocation's.
            rpcContext.setAttachment("traceId",context.getTraceId());
            rpcContext.setAttachment("rpcId",houndInvocation.getId());
            rpcContext.setAttachment("methodName",methodName);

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
                // result stays null when invoke threw, so this branch runs only after a normal
                // return and never finishes the span a second time after the catch.
                if (result != null) {
                    Throwable t = result.getException();
                    if (t != null) {
                        // A failure carried inside the Result rather than thrown is recorded as
                        // the span's error here.
                        houndInvocation.finish(t, t);
                    } else {
                        houndInvocation.finish(result.getValue());
                    }
                }
            }
            return result;

        } finally {
            // Runs even if building the span or its attachments fails, so the context opened above
            // is always closed.
            context.finish();
        }
    }
}
