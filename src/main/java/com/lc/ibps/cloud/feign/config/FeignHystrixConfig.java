/*
 * Spring configuration, active only when Feign is on the classpath, that wires the Feign
 * customisations. These are a global request interceptor, a Hystrix concurrency strategy, the
 * bean-factory post-processor, and the processors and property source it uses. Once properties are
 * set, it turns on Feign's Hystrix support and sets a default fallback semaphore limit. It does
 * each of these only when the Environment has no value for that key, and it writes the value as a
 * JVM system property.
 */
package com.lc.ibps.cloud.feign.config;

import com.lc.ibps.cloud.feign.FeignClientBeanFactoryPostProcessor;
import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.fallback.FeignClientFallbackProcessor;
import com.lc.ibps.cloud.feign.hystrix.FeignHystrixAnnotationProptiesProcessor;
import com.lc.ibps.cloud.feign.hystrix.HystrixCodingPropertySource;
import com.lc.ibps.cloud.feign.hystrix.strategy.concurrency.FeignHystrixConcurrencyStrategyIntellif;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import feign.Feign;
import feign.RequestInterceptor;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnClass(Feign.class)
public class FeignHystrixConfig implements InitializingBean, EnvironmentAware {
	private Environment environment;
	
	/**
	 * Spring calls setEnvironment before afterPropertiesSet, so environment is already populated
	 * here.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		enableFeignHystrixIfNessary();
		setDefaultHystrixFallbackSemaphoreMaxConcurrentRequestsIfNessary();
	}

	@Bean
	// 注入拦截器
	public RequestInterceptor globalFeignInterceptor() {
		return new GlobalFeignInterceptor();
	}
	
	@Bean
	public HystrixConcurrencyStrategy feignHystrixConcurrencyStrategyIntellif() {
		return new FeignHystrixConcurrencyStrategyIntellif();
	}

	/**
	 * Spring injects every FeignClientBeanProcessor bean in the context as this list.
	 */
	@Bean
	public FeignClientBeanFactoryPostProcessor feignClientBeanFactoryPostProcessor(List<FeignClientBeanProcessor> feignClientBeanProcessors) {
		return new FeignClientBeanFactoryPostProcessor(feignClientBeanProcessors);
	}
	
	/**
	 * Created after the bean named envUtil, because the processor reads settings through EnvUtil
	 * while it handles clients.
	 */
	@Bean
	@DependsOn("envUtil")
	public FeignClientFallbackProcessor feignClientFallbackProcessor() {
		return new FeignClientFallbackProcessor();
	}
	
	@Bean
	public FeignHystrixAnnotationProptiesProcessor feignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		return new FeignHystrixAnnotationProptiesProcessor(hystrixCodingPropertySource);
	}
	
	@Bean
	public HystrixCodingPropertySource hystrixCodingPropertySource() {
		return new HystrixCodingPropertySource();
	}
	
	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	private void enableFeignHystrixIfNessary() {
		String key = "feign.hystrix.enabled";
		// An existing value from any property source, including false, is left alone, and only an
		// absent key gets "true". Setting it as a system property makes it visible to later
		// lookups through the Environment's system-properties source.
		if (!environment.containsProperty(key)) {
			System.setProperty(key, "true");
		}
	}
	
	private void setDefaultHystrixFallbackSemaphoreMaxConcurrentRequestsIfNessary() {
		String key = "hystrix.command.default.fallback.isolation.semaphore.maxConcurrentRequests";
		// Same rule: an unset key gets 1000 as the default maximum number of concurrent fallback
		// calls under semaphore isolation.
		if (!environment.containsProperty(key)) {
			System.setProperty(key, "1000");
		}
	}
}
