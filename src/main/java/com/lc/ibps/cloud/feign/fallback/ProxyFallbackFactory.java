package com.lc.ibps.cloud.feign.fallback;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

import feign.hystrix.FallbackFactory;

/**
 * Fallback of a Feign client that declares none: every call logs its cause and returns null, or
 * the zero value of a primitive. FeignClientFallbackProcessor generates, for each client, a subclass that
 * overrides getClientClassName.
 */
public class ProxyFallbackFactory implements FallbackFactory<Object> {
	private static final Logger logger = LoggerFactory.getLogger(ProxyFallbackFactory.class);

	/**
	 * Subclasses return the fully qualified client interface name; with null here, create cannot
	 * resolve a class.
	 */
	public String getClientClassName() {
		return null;
	}

	@Override
	public Object create(Throwable cause) {
		String clientClassName = getClientClassName();
		// Resolved with the class loader of the subclass, which sees the client interface.
		Class<?> clientType = ClassUtils.resolveClassName(clientClassName, getClass().getClassLoader());
		return Proxy.newProxyInstance(clientType.getClassLoader(), new Class<?>[] { clientType }, (proxy, method, args) -> {
			// Passing cause as the last argument logs its stack trace as well.
			logger.warn("Fallback of {}#{}.", clientClassName, method.getName(), cause);
			Class<?> returnType = method.getReturnType();
			// A new primitive array is filled with defaults, so element 0 is 0, false or '\0';
			// void and reference types give null.
			return (returnType.isPrimitive() && returnType != void.class) ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		});
	}
}
