/*
 * Finds the @FeignClient interface behind a Spring AOP proxy and derives the target service name
 * from its annotation. getServiceApplicationName(Object) chains the lookups: proxy to interface,
 * interface to annotation, annotation to name. Whenever a step finds nothing, it returns null
 * instead of throwing.
 */
package com.lc.ibps.cloud.feign;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;

import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.util.SystemPropertyUtils;

public class FeignUtils {
	private static final Function<Object, Class<?>> FIND_FEIGNCLIENT_TYPE = (proxyObject) -> {
		Class<?>[] interfaces = null;
		try {
			interfaces = AopProxyUtils.proxiedUserInterfaces(proxyObject);
			if (ArrayUtils.isEmpty(interfaces)) {
				return null;
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		for (Class<?> inter : interfaces) {
			FeignClient feignClient = inter.getAnnotation(FeignClient.class);
			if (feignClient != null) {
				return inter;
			}
		}
		return null;
	};
	
	public static FeignClient getFeignClientAnnotation(Object proxyObject) {
		Class<?> type = getFeignClientType(proxyObject);
		return (type != null) ? type.getAnnotation(FeignClient.class) : null;
	}
	
	public static Class<?> getFeignClientType(Object proxyObject) {
		return FIND_FEIGNCLIENT_TYPE.apply(proxyObject);
	}
	
	/**
	 * 获取被调用系统(通常是其他SpringCloud系统)中spring.application.name的值，即服务名称
	 * @param feignClient
	 * @return
	 */
	public static String getServiceApplicationName(FeignClient feignClient) {
		Assert.notNull(feignClient, StateEnum.ERROR_PARAMETER_FEIGNCLIENT_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_FEIGNCLIENT_REQUIRED.getCode());
		
		String name = feignClient.name();
		// name takes precedence, and value is used only when name is empty.
		name = StringUtils.isEmpty(name) ? feignClient.value() : name;
		
		// Only a name wrapped entirely in ${...} is resolved, through SystemPropertyUtils rather
		// than the Spring Environment. For example, "${svc.name}" with the system property
		// svc.name=order becomes "order".
		if (name.startsWith("${") && name.endsWith("}")) {
			name = SystemPropertyUtils.resolvePlaceholders(name);
		}
		return name;
	}

	/**
	 * 获取被调用系统(通常是其他SpringCloud系统)中spring.application.name的值，即服务名称
	 * @param proxyObject
	 * @return
	 */
	public static String getServiceApplicationName(Object proxyObject) {
		FeignClient annotation = getFeignClientAnnotation(proxyObject);
		return (annotation != null) ? getServiceApplicationName(annotation) : null;
	}
}
