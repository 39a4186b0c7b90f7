/*
 * Spring passes the Environment to this bean, which keeps it in a static field for the static
 * helpers. Those helpers need the bean to be set up first, because the field is null until then.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Keeps the application's Environment for static reads.
 */
@Component("envUtil")
public class EnvUtil implements EnvironmentAware {
	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		EnvUtil.environment = environment;
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return environment.getProperty(key, type, defaultValue);
	}

	public static String getProtocol() {
		return getProperty("server.ssl.enabled", Boolean.class, false) ? "https://" : "http://";
	}
}
