/*
 * Handles incoming calls that carry a trace id. It restores the caller's span from the attachments
 * that ConsumerTraceFilter set, and makes it the thread's parent span, so calls made while serving
 * become children of it. It records server-receive and server-send annotations around invoke.
 * Afterwards it restores the outer span or clears the thread-local. Calls without a trace id pass
 * through with no span, no thread-local change and no record.
 */
package com.cyriro.zsmart.dubbo.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.cyriro.zsmart.dubbo.model.Annotation;
import com.cyriro.zsmart.dubbo.model.Endpoint;
import com.cyriro.zsmart.dubbo.model.RpcSpan;
import com.cyriro.zsmart.dubbo.model.ServiceId;
import com.cyriro.zsmart.dubbo.model.TraceConstants;

@Deprecated
@Activate(group = "provider")
public class ProviderTraceFilter extends TraceFilter implements Filter {

	/**
	 * The same singleton ConsumerTraceFilter reads, which is how the span set here reaches nested
	 * consumer calls on this thread.
	 */
	private final Tracer tracer = Tracer.instance;
	
	/*
	 * 在服务端端，分为两个阶段，第一阶段获取当前rpc调用的attachment，并解析有效信息
	 * 然后将当前rpc调用信息传递下去
	 * 第二阶段是rpc远程调用执行完成后，将rpc的返回信息打印
	 * 
	 * trace协议如下
	 * 
	 * attachment中存储rpc_id
	 * 
	 * span名称记录的是当前服务方法名称
	 * 
	 */
	
	/**
	 * 对于没有跟踪信息的远程调用，如rpc通讯，过滤掉
	 */
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation)
			throws RpcException {
		//rpc调用链上存在任何一个调用失败，都会导致调用链上的跟踪信息中断
		String traceId = invocation.getAttachment(TraceConstants.TRACE_ID);
		// No trace id means the caller was not traced, so the call goes straight on and nothing is
		// recorded.
		if(traceId == null)
		{
			//attachment中没有traceId，忽略后面的操作，调用下一个filte
			return invoker.invoke(invocation);
		}
		
		//从网络通讯协议中恢复rpcspan
		URL url = invoker.getUrl();
		// The span keeps the consumer's span id and rpc id, so the client and server records of
		// one call share the same rpcId and trace id.
		RpcSpan rpcSpan = this.restoreSpan(invocation, url);
		// Set when this provider runs nested in a traced call on the same thread, e.g. through injvm.
		RpcSpan outerRpcSpan = tracer.getParentRpcSpan();
		//将获得的rpcspan置入当前线程上下文中
		tracer.setParentRpcSpan(rpcSpan);
		//打印当前rpc调用的开始日志
		this.recordServerRecvInfomation(rpcSpan);
		//使当前rpc信息在后续过滤器之后传递给业务方法
		Result result = null;
		// The span becomes the thread's parent and SERVER_RECEIVE is recorded before invoke, so
		// any consumer call made by the business method already sees this span as its parent.
		try
		{
			result = invoker.invoke(invocation);
			//记录rpc调用结束信息,ss
			this.recordServerSendInfo(rpcSpan,result);
		}
		catch(RuntimeException e)
		{
			// A thrown RuntimeException still gets a closing SERVER_SEND record carrying the
			// exception; the exception then propagates to Dubbo unchanged.
			this.recordProviderInvokeRpcException(rpcSpan,e);
			throw e;
		}
		finally
		{
			// Puts back the outer span of a nested call, else clears it, even on failure, so a
			// pooled thread does not carry this span into its next request.
			if (outerRpcSpan != null) {
				tracer.setParentRpcSpan(outerRpcSpan);
			} else {
				tracer.removeParentRpcSpan();
			}
		}
		return result;
	}
	
	/**
	 * 从网络协议中还原rpcspan对象
	 * @param invocation
	 * @param url
	 */
	private RpcSpan restoreSpan( Invocation invocation, URL url)
	{
		// The parent rpc id is never restored, so provider records have an empty parentRpcId. The
		// span name is the method name the consumer sent.
		String traceId = invocation.getAttachment(TraceConstants.TRACE_ID);
		String rpcId = invocation.getAttachment(TraceConstants.RPC_ID);
		String spanId = invocation.getAttachment(TraceConstants.SPAN_ID);
		String spanName = invocation.getAttachment(TraceConstants.SPAN_NAME);
		
		// The application name comes from the provider's own URL, not from the caller.
		String application = url.getParameter("application");
		
		ServiceId serviceId = TraceUtils.getServiceId(url);
		
		RpcSpan span = new RpcSpan();
		span.setSpanName(spanName);
		span.setTraceId(traceId);
		span.setSpanId(spanId);
		span.setRpcId(rpcId);
		span.setApplication(application);
		span.setServiceId(serviceId);
		return span;
	}
	
	/**
	 * 记录服务端接收请求信息
	 * @param rpcSpan
	 */
	private void recordServerRecvInfomation(RpcSpan rpcSpan)
	{
		Endpoint endPoint = this.getLocalHostEndpoint();
		long start = System.currentTimeMillis();
		
		Annotation annotation = new Annotation();
		annotation.setName(TraceConstants.SERVER_RECEIVE);
		annotation.setEndPoint(endPoint);
		annotation.setTimestamp(start);
		rpcSpan.addAnnotation(annotation);
		
		//如下填写span信息
		annotation.setSpan(rpcSpan);
	
		
		tracer.recordAnnotation(annotation);
	}
	
	/**
	 * 记录服务端发送响应信息
	 * @param rpcSpan
	 * @param result
	 */
	private void recordServerSendInfo(RpcSpan rpcSpan,Result result)
	{
		Endpoint endPoint = this.getLocalHostEndpoint();
		long end = System.currentTimeMillis();
		
		Annotation annotation = new Annotation();
		annotation.setTimestamp(end);
		annotation.setEndPoint(endPoint);
		annotation.setName(TraceConstants.SERVER_SEND);
		// A Result carries either an exception or a value. Only the value becomes content, which
		// the store JSON-encodes and uses for the package size.
		Throwable e = result.getException();
		if(e != null){
			annotation.setException(e);
		}else{
			annotation.setContent(result.getValue());
		}
		rpcSpan.addAnnotation(annotation);
		
		//如下填写span信息
		annotation.setSpan(rpcSpan);
		tracer.recordAnnotation(annotation);
	}
	
	private void recordProviderInvokeRpcException(RpcSpan rpcSpan, 
			RuntimeException e)
	{
		Endpoint endPoint = this.getLocalHostEndpoint();
		long end = System.currentTimeMillis();
		
		Annotation annotation = new Annotation();
		annotation.setTimestamp(end);
		annotation.setEndPoint(endPoint);
		// The same SERVER_SEND name as a normal reply, so each traced call also closes on failure;
		// the exception makes the store mark it as an exception.
		annotation.setName(TraceConstants.SERVER_SEND);
		
		annotation.setException(e);
		
		rpcSpan.addAnnotation(annotation);
		
		//如下填写span信息
		annotation.setSpan(rpcSpan);
		tracer.recordAnnotation(annotation);
	}
}
