/*
 * For each Feign client factory bean it receives, reads the client interface and name from the
 * bean's fields and walks the interface's public methods. The properties of each @HystrixCommand
 * found are copied into the map of the shared HystrixCodingPropertySource. Command properties are
 * keyed by the method's Feign config key. Thread-pool properties are keyed by the client name, so
 * every annotated method of one client writes into the same pool keys.
 */
package com.lc.ibps.cloud.feign.hystrix;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;

import feign.Feign;

/**
 * Puts the Hystrix properties of @HystrixCommand on a Feign client's methods under the keys of the
 * command and thread pool that OpenFeign makes for them.
 */
public class FeignHystrixAnnotationProptiesProcessor implements FeignClientBeanProcessor {
	private static final Logger logger = LoggerFactory.getLogger(FeignHystrixAnnotationProptiesProcessor.class);

	private HystrixCodingPropertySource hystrixCodingPropertySource;

	public FeignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		this.hystrixCodingPropertySource = hystrixCodingPropertySource;
	}

	@Override
	public void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		// The processor contract allows a null bean, which is skipped.
		if (feignClientFactoryBean == null) {
			return;
		}
		Class<?> type = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
		String name = (String) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "name");
		for (Method method : type.getMethods()) {
			HystrixCommand hystrixCommand = method.getAnnotation(HystrixCommand.class);
			if (hystrixCommand != null) {
				// For ExampleClient#slowWithTimeout() the 200 ms timeout lands at
				// hystrix.command.ExampleClient#slowWithTimeout().execution.isolation.thread.timeoutInMilliseconds.
				putProperties(StringUtil.build("hystrix.command.", Feign.configKey(type, method)), hystrixCommand.commandProperties());
				putProperties(StringUtil.build("hystrix.threadpool.", name), hystrixCommand.threadPoolProperties());
			}
		}
	}

	private void putProperties(String prefix, HystrixProperty[] properties) {
		for (HystrixProperty property : properties) {
			String key = StringUtil.build(prefix, ".", property.name());
			if (logger.isDebugEnabled()) {
				logger.debug("Hystrix property [{}={}].", key, property.value());
			}
			// A later put overwrites an earlier one with the same key. If two methods set the same
			// thread-pool property, the one met last in getMethods order decides.
			hystrixCodingPropertySource.getSource().put(key, property.value());
		}
	}
}
