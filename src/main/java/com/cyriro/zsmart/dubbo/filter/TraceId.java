package com.cyriro.zsmart.dubbo.filter;

/**
 * Only static helpers; trace ids share RpcSpanId's id generator.
 */
public class TraceId {

	/**
	 * Generates the trace id of a new root span, in the same form as span ids.
	 */
	public static String generateTraceId()
	{
		return RpcSpanId.generateSpanId();
	}
}
