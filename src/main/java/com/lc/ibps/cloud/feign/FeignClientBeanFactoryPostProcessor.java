/*
 * Runs each registered FeignClientBeanProcessor over every bean whose definition carries
 * @FeignClient. The factory is asked for the bean names by annotation, and each name's registered
 * singleton is fetched. Every processor is then called on that singleton in list order, so a later
 * processor sees the changes an earlier one made.
 */
package com.lc.ibps.cloud.feign;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.util.CollectionUtils;

public class FeignClientBeanFactoryPostProcessor implements BeanFactoryPostProcessor {
	private static final Logger logger = LoggerFactory.getLogger(FeignClientBeanFactoryPostProcessor.class);
	
	private List<FeignClientBeanProcessor> feignClientBeanProcessors;
	public FeignClientBeanFactoryPostProcessor(List<FeignClientBeanProcessor> feignClientBeanProcessors) {
		this.feignClientBeanProcessors = feignClientBeanProcessors;
	}
	
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// A null or empty processor list turns the whole pass into a no-op and skips the
		// annotation scan.
		if (CollectionUtils.isEmpty(feignClientBeanProcessors)) {
			return;
		}
		String[] feignClientBeanNames = beanFactory.getBeanNamesForAnnotation(FeignClient.class);
		if (logger.isDebugEnabled()) {
			logger.debug("Starting to reflection FeignClient FallbackFactory.");
		}
		for (String beanName : feignClientBeanNames) {
			// getSingleton returns only an instance that is already registered and may return
			// null; processors receive that value unchanged.
			Object feignClientFactoryBean = beanFactory.getSingleton(beanName);
			for (FeignClientBeanProcessor feignClientBeanProcessor : feignClientBeanProcessors) {
				feignClientBeanProcessor.processFeignClientBean(feignClientFactoryBean, beanFactory);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Finished of reflection FeignClient FallbackFactory.");
		}
	}
}
