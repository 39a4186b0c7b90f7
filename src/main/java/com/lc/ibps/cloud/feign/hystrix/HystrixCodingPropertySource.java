/*
 * Map-backed property source for Hystrix settings written at run time. Writers fill getSource(),
 * and lookups through the Environment see each entry as soon as it is put.
 */
package com.lc.ibps.cloud.feign.hystrix;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * Hystrix properties set in code; joins the Environment last, so configured ones win.
 */
public class HystrixCodingPropertySource extends MapPropertySource implements EnvironmentAware {
	public HystrixCodingPropertySource() {
		// A concurrent map, because entries can be put after the source has joined the
		// Environment. It rejects null keys and values.
		super("hystrixCodingPropertySource", new ConcurrentHashMap<>());
	}

	@Override
	public void setEnvironment(Environment environment) {
		((ConfigurableEnvironment) environment).getPropertySources().addLast(this);
	}
}
