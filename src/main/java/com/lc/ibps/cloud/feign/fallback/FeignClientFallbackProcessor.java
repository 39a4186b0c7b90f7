/*
 * Gives Feign client factory beans a fallback factory and, when SSL is on, an explicit URL. A
 * client that declares neither fallback nor fallbackFactory gets a class named after its interface
 * plus "$FallbackFactory" that extends ProxyFallbackFactory. That class is either loaded or
 * generated with Javassist, stored in the bean's fallbackFactory field, and a new instance of it
 * is registered as a singleton named by its simple name. The generated class overrides
 * getClientClassName to return the client interface's name.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.util.ClassUtils;

public class FeignClientFallbackProcessor implements FeignClientBeanProcessor {
	private static final Logger logger = LoggerFactory.getLogger(FeignClientFallbackProcessor.class);

	@Override
	public void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		if (feignClientFactoryBean == null) {
			return;
		}
		boolean needRegist = false;
		// When server.ssl.enabled is true, a client with a blank url gets a url built by
		// concatenating EnvUtil.getProtocol() and the client name.
		if (EnvUtil.getProperty("server.ssl.enabled", Boolean.class, false)) {
			String url = (String) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "url");
			if (StringUtil.isBlank(url)) {
				String name = (String) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "name");
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "url", StringUtil.build(EnvUtil.getProtocol(), name));
			}
		}
		
		Class<?> fallbackType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallback");
		Class<?> fallbackFactoryType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallbackFactory");
		// Both fields hold void.class when the annotation set neither, so only clients without any
		// fallback get a factory here; a client with either one keeps its own.
		if (fallbackType.equals(void.class) && fallbackFactoryType.equals(void.class)) {
			needRegist = true;

			Class<?> clientType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
			
			try {
				fallbackFactoryType = getFallbakFactoryClass(clientType.getName());
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "fallbackFactory", fallbackFactoryType);
			} catch (CannotCompileException | NotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		
		// Only a factory assigned in this call is instantiated, through its no-arg constructor,
		// and registered with the bean factory.
		if (needRegist) {
			Object fallbackFactory = ReflectUtils.newInstance(fallbackFactoryType);
			beanFactory.registerSingleton(fallbackFactoryType.getSimpleName(), fallbackFactory);
		}
	}
	
	private Class<?> getFallbakFactoryClass(String clientClassName) throws CannotCompileException, NotFoundException {
		// For example, com.x.OrderClient maps to com.x.OrderClient$FallbackFactory, so a nested
		// FallbackFactory class already written inside the client interface is found by this name
		// and used instead of a generated one.
		String fallbakFactoryClassName = StringUtil.build(clientClassName, "$FallbackFactory");
		try {
			return ClassUtils.forName(fallbakFactoryClassName, null);
		} catch (ClassNotFoundException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Class [{}] cannot found!", fallbakFactoryClassName);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Creating class [{}] by javassit.", fallbakFactoryClassName);
			}
			// 创建新类
			ClassPool pool = ClassPool.getDefault();
			// Adds the class path of this class's loader so that Javassist can locate
			// ProxyFallbackFactory where the default pool alone may not see it.
			pool.insertClassPath(new ClassClassPath(this.getClass()));
			
			// getOrNull reuses a CtClass this pool already built, so a repeated request for the
			// same client does not add the method body twice.
			CtClass fallbakFactoryClass = pool.getOrNull(fallbakFactoryClassName);
			if (fallbakFactoryClass == null) {
				fallbakFactoryClass = pool.makeClass(fallbakFactoryClassName);
				
				CtClass defaultFallbackFactoryClass = pool.get(ProxyFallbackFactory.class.getName());
				fallbakFactoryClass.setSuperclass(defaultFallbackFactoryClass);
				CtMethod getClientClassName = defaultFallbackFactoryClass.getMethod("getClientClassName", "()Ljava/lang/String;");
				getClientClassName = new CtMethod(getClientClassName, fallbakFactoryClass, null);
				getClientClassName.setBody(StringUtil.build("{return \"", clientClassName, "\";}"));
				fallbakFactoryClass.addMethod(getClientClassName);
			}
			
			// toClass freezes the CtClass, so a pooled class frozen by an earlier call must be
			// defrosted before it is converted again.
			if (fallbakFactoryClass.isFrozen()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Class [{}] is frozen class, defrost it now.", fallbakFactoryClassName);
				}
				// 如果不解冻，会抛异常。The class is frozen.
				fallbakFactoryClass.defrost();
			}
			return fallbakFactoryClass.toClass();
		}
	}
}
