/*
 * Reads and writes fields of a Feign client factory bean by name, through reflection. The first
 * get or set caches every declared field of the passed bean's class, made accessible, in a static
 * map keyed by field name. Later calls reuse that map for whatever bean they are given.
 */
package com.lc.ibps.cloud.feign;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

public class FeignClientFactoryBeanAccessor {
	/**
	 * Volatile, so a thread that sees true also sees the map that initialFields filled before
	 * setting it.
	 */
	private static volatile boolean FIELDS_INITIALED = false;
	private static final Map<String, Field> fields = new HashMap<>();
	
	public static Object getFieldValue(Object feignClientFactoryBean, String name) {
		assertBeanNotNull(feignClientFactoryBean);
		if (!FIELDS_INITIALED) {
			// Only fields declared directly on this class are cached, so inherited fields are
			// absent and fail the lookup.
			initialFields(feignClientFactoryBean.getClass());
		}
		Field field = fields.get(name);
		assertField(name, field);
		
		return ReflectionUtils.getField(field, feignClientFactoryBean);
	}
	
	public static void setFieldValue(Object feignClientFactoryBean, String name, Object value) {
		assertBeanNotNull(feignClientFactoryBean);
		if (!FIELDS_INITIALED) {
			initialFields(feignClientFactoryBean.getClass());
		}
		
		Field field = fields.get(name);
		assertField(name, field);
		
		ReflectionUtils.setField(field, feignClientFactoryBean, value);
	}
	
	private static void assertBeanNotNull(Object feignClientFactoryBean) {
		Assert.notNull(feignClientFactoryBean, StateEnum.ERROR_PARAMETER_FEIGNCLIENTFACTORYBEAN_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_FEIGNCLIENTFACTORYBEAN_REQUIRED.getCode());
	}
	
	/**
	 * An unknown name, for example "urls" instead of "url", throws IllegalArgumentException
	 * instead of yielding null.
	 */
	private static void assertField(String name, Field field) {
		if (field == null) {
			throw new IllegalArgumentException(name + " is not found in FeignClientFactoryBean!");
		}
	}
	
	private static synchronized void initialFields(Class<?> beanClass) {
		Field[] declaredFields = beanClass.getDeclaredFields();
		for (Field field : declaredFields) {
			field.setAccessible(true);
			fields.put(field.getName(), field);
		}
		FIELDS_INITIALED = true;
	}
}
