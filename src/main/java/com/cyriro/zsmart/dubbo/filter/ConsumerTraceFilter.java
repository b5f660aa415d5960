/*
 * Builds a client-side trace span for each outgoing Dubbo call and records when it was sent and
 * answered. createRpcSpan makes a root span when the thread has no parent span, or a child of the
 * parent span otherwise. ProviderTraceFilter stores that parent span in the Tracer's thread-local
 * while it serves a traced request. setAttachment then passes the span's ids to the provider, and
 * client-send and client-receive annotations around invoker.invoke go through the shared Tracer to
 * its store strategy. This filter reads the thread-local parent span but never sets or clears it.
 */
package com.cyriro.zsmart.dubbo.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.cyriro.zsmart.dubbo.model.Annotation;
import com.cyriro.zsmart.dubbo.model.Endpoint;
import com.cyriro.zsmart.dubbo.model.RpcSpan;
import com.cyriro.zsmart.dubbo.model.ServiceId;
import com.cyriro.zsmart.dubbo.model.TraceConstants;

@Deprecated
@Activate(group = "consumer")
public class ConsumerTraceFilter extends TraceFilter implements Filter{
	/**
	 * The single Tracer shared with ProviderTraceFilter; its parent span is per thread, so each
	 * request thread sees only the span of the call it is serving.
	 */
	private final Tracer tracer = Tracer.instance;
	
	/*
	 * 在消费者端，对跟踪信息的协议说明如下
	 * rpc调用的traceid存储在attachment的traceId之中
	 * attachment的rpcId存储当前调用的rpcid
	 * 
	 * 对于当前rpc调用span来说，parent_rpc_id存储的是本地线程上下文中父span的rpcId
	 *
	 * 首先检查本地线程上下文是否有父span，如果没有，则表示当前是根span
	 * 根据以下规则生成跟踪信息
	 * - 当前span的traceid由程序动态生成
	 * - span名称为当前被调用的方法名称
	 * - 当前span的parentSpan为null
	 * - rpc_id属性为0，此属性用于表示1,2,3,4的层次，存储在attachment的rpcId中传递到下一层sever
	 * 
	 * 本地线程上下文有父span，表示当前rpc为子span
	 * rpc_id属性需要读取在本地线程上下文中
	 * 新的rpc_id属性由父span生成
	 * 
	 * span id由程序动态生成
	 * span名称为当前被调用的方法名称
	 *  
	 */
	
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation)
			throws RpcException {
		URL url = invoker.getUrl();
		RpcSpan rpcSpan = this.createRpcSpan(url);
		
		Object arguments[] = invocation.getArguments();
		// Kept on the span so recordClientSendInfo can attach the arguments as annotation content,
		// which the store turns into JSON and measures for the package size.
		rpcSpan.setArguments(arguments);
		
		//dubbo透传服务端程序
		this.setAttachment(rpcSpan, RpcContext.getContext());
		
		//客户端发送数据
		this.recordClientSendInfo(rpcSpan);
		
		// A failure reported inside the Result is recorded from result.getException() by
		// recordClientRecvInfo. A RuntimeException thrown out of invoke is recorded by the catch
		// block and then rethrown unchanged.
		Result result = null;
		try
		{
			result = invoker.invoke(invocation);
			//customer received span info
			this.recordClientRecvInfo(rpcSpan,result);
		}
		catch(RuntimeException e)
		{
			this.recordConsumerInvokeRpcException(rpcSpan, e);
			throw e;
		}
		finally {
			// Runs on success and on failure, so the parent's count of invoked sub-calls also
			// grows for calls that threw. When there is no parent span, as for calls made outside
			// a traced provider request, nothing is counted.
			RpcSpan parentRpcSpan = tracer.getParentRpcSpan();
			// 对于dubbo内置调用，不需要进行如下操作
			if (parentRpcSpan != null) {
				parentRpcSpan.incSubSpanInvokedTimes();
			}
		}
		
		return result;
	}
	
	/*
	 * 生成当前消费者span
	 */
	private RpcSpan createRpcSpan(URL url)
	{
		RpcContext context = RpcContext.getContext();
		ServiceId serviceId = TraceUtils.getServiceId(url);
		String methodName = context.getMethodName();	
		
		// A parent span exists only while this thread is inside ProviderTraceFilter for a call
		// that carried a trace id, so the outgoing call joins that trace.
		RpcSpan parentRpcSpan = tracer.getParentRpcSpan();
		RpcSpan rpcSpan = null;
		if(parentRpcSpan == null)
		{
			//dubbo consumer, 生成跟踪树的根节点
			rpcSpan = this.createRootRpcSpan(methodName, serviceId);
		}
		else
		{
			rpcSpan = this.createSubRpcSpan(parentRpcSpan, methodName,serviceId);
		}
		
		//配置当前所在的application的名字
		String application = url.getParameter("application");
		// Read from the consumer's own URL parameter "application"; if the parameter is absent the
		// span and its records carry whatever null becomes in the JSON.
		rpcSpan.setApplication(application);
		
		return rpcSpan;
	}
	
	private RpcSpan createRootRpcSpan(String spanName, 
			ServiceId serviceId)
	{
		// A root span starts a new trace, so both ids are freshly generated. Its parent rpc id
		// stays null, which the store writes as an empty string.
		String traceId = TraceId.generateTraceId();
		String spanId = RpcSpanId.generateSpanId();
		RpcSpan span = new RpcSpan();
		span.setTraceId(traceId);
		span.setSpanId(spanId);
		span.setSpanName(spanName);
		span.setServiceId(serviceId);
		span.setParentRpcId(null);
		span.setRpcId(TraceConstants.RPC_ID_TOP);
		span.setRpcType(TraceConstants.RPC_TYPE_DUBBO);
		return span;
	}
	
	/**
	 * 生成子span
	 * @param parentRpcSpan
	 * @param spanName
	 * @param serviceId
	 */
	private RpcSpan createSubRpcSpan(RpcSpan parentRpcSpan, String spanName, ServiceId serviceId)
	{
		String spanId = RpcSpanId.generateSpanId();
		String parentRpcId = parentRpcSpan.getRpcId();
		// The child keeps the parent's trace id, takes the parent's rpcId as its parentRpcId, and
		// asks the parent for the next child rpc id, so the parent span tracks its children's
		// numbering.
		String rpcId = parentRpcSpan.genrateNextSpanRpcId();
		
		RpcSpan span = new RpcSpan();
		span.setTraceId(parentRpcSpan.getTraceId());
		span.setSpanId(spanId);
		span.setSpanName(spanName);
		span.setServiceId(serviceId);
		span.setParentRpcId(parentRpcId);
		span.setRpcId(rpcId);
		span.setRpcType(TraceConstants.RPC_TYPE_DUBBO);
		return span;
	}
	
	/**
	 * 设置dubbo attachment
	 * @param rpcSpan
	 * @param context
	 */
	private void setAttachment(RpcSpan rpcSpan, 
			RpcContext context)
	{
		
		// These four keys are exactly what ProviderTraceFilter reads back; renaming one breaks the
		// provider side. They go through RpcContext, whose attachments Dubbo copies over the
		// invocation's, so a call made while serving one does not pass on the received ids.
		context.setAttachment(TraceConstants.SPAN_ID, rpcSpan.getSpanId());
		context.setAttachment(TraceConstants.TRACE_ID, rpcSpan.getTraceId());
		context.setAttachment(TraceConstants.RPC_ID, rpcSpan.getRpcId());
		context.setAttachment(TraceConstants.SPAN_NAME, rpcSpan.getSpanName());
	}

	/**
	 * 在远程rpc调用之前记录当前rpcspan cs日志信息
	 * @param rpcSpan
	 */
	private void recordClientSendInfo(RpcSpan rpcSpan)
	{
		Endpoint endPoint = this.getLocalHostEndpoint();
		// Wall-clock milliseconds. Subtracting this from the CLIENT_RECEIVE timestamp gives the
		// call time seen by the client, e.g. 1500 and 1620 give 120 ms.
		long start = System.currentTimeMillis();
		
		Annotation annotation = new Annotation();
		annotation.setName(TraceConstants.CLIENT_SEND);
		annotation.setTimestamp(start);
		annotation.setEndPoint(endPoint);
		rpcSpan.addAnnotation(annotation);
		
		//如下填写span信息
		annotation.setSpan(rpcSpan);
		// The content is the call arguments. The store JSON-encodes them, so the record shows the
		// request payload and its byte size.
		annotation.setContent(rpcSpan.getArguments());
		
		tracer.recordAnnotation(annotation);
	}
	
	/**
	 * 在远程rpc调用之后记录当前rpcspan cr日志信息
	 * @param rpcSpan
	 * @param result
	 */
	private void recordClientRecvInfo(RpcSpan rpcSpan,Result result)
	{
		Endpoint endPoint = this.getLocalHostEndpoint();
		long end = System.currentTimeMillis();
		
		Annotation annotation = new Annotation();
		annotation.setName(TraceConstants.CLIENT_RECEIVE);
		annotation.setEndPoint(endPoint);
		annotation.setTimestamp(end);
		// A null exception here makes the store mark the record OK. No content is set, so the
		// reply value is not logged on the client side.
		annotation.setException(result.getException());
		rpcSpan.addAnnotation(annotation);
		
		//如下填写span信息
		annotation.setSpan(rpcSpan);
	
		
		tracer.recordAnnotation(annotation);
	}
	
	private void recordConsumerInvokeRpcException(RpcSpan rpcSpan, 
			RuntimeException e)
	{
		Endpoint endPoint = this.getLocalHostEndpoint();
		long end = System.currentTimeMillis();
		
		Annotation annotation = new Annotation();
		// This uses the same CLIENT_RECEIVE name as a normal reply, so a call that threw still has
		// a closing record. The exception set below makes the store mark it as an exception and
		// fill in its code.
		annotation.setName(TraceConstants.CLIENT_RECEIVE);
		annotation.setEndPoint(endPoint);
		annotation.setTimestamp(end);
		annotation.setException(e);
		rpcSpan.addAnnotation(annotation);
		
		//如下填写span信息
		annotation.setSpan(rpcSpan);
	
		tracer.recordAnnotation(annotation);
	}
}
