/*
 * Base class for both trace filters. getLocalHostEndpoint builds an Endpoint from the current
 * thread's RpcContext local host and port, and every annotation in the filters is stamped with it.
 */
package com.cyriro.zsmart.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.RpcContext;
import com.cyriro.zsmart.dubbo.model.Endpoint;

public abstract class TraceFilter implements Filter{
	
	/**
	 * 获得本地主机终端信息
	 */
	public Endpoint getLocalHostEndpoint()
	{
		RpcContext context = RpcContext.getContext();
		Endpoint endPoint = new Endpoint();
		endPoint.setIp(context.getLocalHost());
		endPoint.setPort(context.getLocalPort());
		return endPoint;
	}
}
