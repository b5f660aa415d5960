/*
 * Makes span ids as random UUIDs with the hyphens removed, giving 32 hex characters.
 */
package com.cyriro.zsmart.dubbo.filter;

import java.util.UUID;

public class RpcSpanId {

	/**
	 * 生成SpanId
	 */
	public static String generateSpanId()
	{
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
}
