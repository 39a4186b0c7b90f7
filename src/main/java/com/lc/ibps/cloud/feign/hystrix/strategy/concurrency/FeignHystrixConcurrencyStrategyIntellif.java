/*
 * Hystrix concurrency strategy whose constructor installs it into the global HystrixPlugins,
 * keeping the hook, notifier, metrics publisher and properties strategy already registered.
 * wrapCallable takes a snapshot of the submitting thread's attributes and applies it on the pool
 * thread.
 */
package com.lc.ibps.cloud.feign.hystrix.strategy.concurrency;

import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;

/**
 * Carries the caller's RequestAttributes onto the Hystrix thread that runs a command.
 */
public class FeignHystrixConcurrencyStrategyIntellif extends HystrixConcurrencyStrategy {
	public FeignHystrixConcurrencyStrategyIntellif() {
		HystrixPlugins plugins = HystrixPlugins.getInstance();
		// If a strategy of this class is already installed, the constructor stops, so a second
		// instance leaves the first in place.
		if (plugins.getConcurrencyStrategy() instanceof FeignHystrixConcurrencyStrategyIntellif) {
			return;
		}
		// A strategy can be registered only once, so the plugins are reset and registered again.
		HystrixCommandExecutionHook commandExecutionHook = plugins.getCommandExecutionHook();
		HystrixEventNotifier eventNotifier = plugins.getEventNotifier();
		HystrixMetricsPublisher metricsPublisher = plugins.getMetricsPublisher();
		HystrixPropertiesStrategy propertiesStrategy = plugins.getPropertiesStrategy();
		// The current plugins are read above, before reset clears all registrations.
		HystrixPlugins.reset();
		plugins = HystrixPlugins.getInstance();
		plugins.registerConcurrencyStrategy(this);
		plugins.registerCommandExecutionHook(commandExecutionHook);
		plugins.registerEventNotifier(eventNotifier);
		plugins.registerMetricsPublisher(metricsPublisher);
		plugins.registerPropertiesStrategy(propertiesStrategy);
	}

	@Override
	public <T> Callable<T> wrapCallable(Callable<T> callable) {
		// Read on the submitting thread; the lambda body runs later on a Hystrix thread.
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		return () -> {
			RequestContextHolder.setRequestAttributes(requestAttributes);
			try {
				return callable.call();
			} finally {
				// Cleared in finally, so a pooled thread does not keep this request's attributes
				// for its next command.
				RequestContextHolder.resetRequestAttributes();
			}
		};
	}
}
