package com.cyriro.zsmart.dubbo.filter;

import com.alibaba.dubbo.common.URL;
import com.cyriro.zsmart.dubbo.model.ServiceId;

/**
 * Static helpers that turn Dubbo URLs into trace model values.
 */
public class TraceUtils {

	/**
	 * Dubbo's service key of the URL: the interface, with group and version when they are set.
	 */
	public static ServiceId getServiceId(URL url)
	{
		return new ServiceId(url.getServiceKey());
	}
}
