package com.lc.ibps.cloud.feign;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Handed every Feign client factory bean by FeignClientBeanFactoryPostProcessor; the bean may be
 * null.
 */
public interface FeignClientBeanProcessor {
	/**
	 * Implementations return early on a null bean, as FeignHystrixAnnotationProptiesProcessor
	 * does.
	 */
	void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory);
}
