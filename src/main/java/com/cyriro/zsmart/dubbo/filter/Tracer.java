/*
 * A process-wide singleton that both filters share. It holds the per-thread parent span that
 * ProviderTraceFilter sets and ConsumerTraceFilter reads, and it forwards each annotation to a
 * replaceable store strategy.
 */
package com.cyriro.zsmart.dubbo.filter;

import com.cyriro.zsmart.dubbo.model.Annotation;
import com.cyriro.zsmart.dubbo.model.RpcSpan;

/**
 * dubbo RPC跟踪类
 * 提供跟踪信息相关操作
 */
public class Tracer {

	public final static Tracer instance = new Tracer();
	
	private Tracer()
	{
	}
	
	/**
	 * Thread-local, so a pooled thread keeps its span until it is removed or replaced.
	 */
	private final ThreadLocal<RpcSpan> parentSpanContext = new ThreadLocal<RpcSpan>();
	
	/**
	 * Defaults to FileTraceDataStoreStrategy. Because there is one Tracer, setStrategy changes the
	 * store for every filter at once.
	 */
	private TraceDataStoreStrategy strategy = new FileTraceDataStoreStrategy();
	
	/**
	 * 是否包含父span
	 */
	public boolean containsParentRpcSpan()
	{
		return this.parentSpanContext.get() != null;
	}
	
	/**
	 * 获取dubbo本地线程局部变量
	 */
	public RpcSpan getParentRpcSpan()
	{
		return  this.parentSpanContext.get();
	}
	
	/**
	 * 保存dubbo本地线程局部变量
	 * @param parentSpan
	 */
	public void setParentRpcSpan(RpcSpan parentSpan)
	{
		this.parentSpanContext.set(parentSpan);
	}
	
	public void removeParentRpcSpan()
	{
		this.parentSpanContext.remove();
	}
	
	/**
	 * 根据客户策略，配置trace存储策略
	 * @param strategy
	 */
	public void setStrategy(TraceDataStoreStrategy strategy)
	{
		this.strategy = strategy;
	}
	
	/**
	 * 将annotation标注策略传递到数据存储端
	 * @param anno
	 */
	public void recordAnnotation(Annotation anno)
	{
		this.strategy.storeAnnotation(anno);
	}
}
