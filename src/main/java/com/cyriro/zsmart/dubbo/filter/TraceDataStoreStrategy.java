package com.cyriro.zsmart.dubbo.filter;

import com.cyriro.zsmart.dubbo.model.Annotation;

/**
 * dubbo跟踪数据存储策略
 */
public interface TraceDataStoreStrategy {

	/**
	 * 提供存储annotation的策略
	 * @param anno
	 */
	public void storeAnnotation(Annotation anno);
}
