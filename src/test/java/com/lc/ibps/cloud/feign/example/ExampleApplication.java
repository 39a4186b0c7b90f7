/*
 * Three Feign clients cover the checked cases. ExampleClient has a placeholder name and Hystrix
 * properties, NestedClient has a nested fallback factory, and PlainClient has no url and a
 * declared fallback.
 */
package com.lc.ibps.cloud.feign.example;

import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.lc.ibps.cloud.feign.FeignUtils;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example application: the /downstream endpoints play the service that its Feign clients call on
 * localhost, the /call endpoints call through the clients.
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {
	@Autowired
	private ExampleClient exampleClient;
	@Autowired
	private NestedClient nestedClient;
	@Autowired
	private BeanFactory beanFactory;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@GetMapping("/downstream/auth")
	public String downstreamAuth(@RequestHeader(name = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
		// String.valueOf turns a missing header into the text "null", which the tests compare
		// against.
		return String.valueOf(authorization);
	}

	@GetMapping("/downstream/fail")
	public String downstreamFail() {
		throw new IllegalStateException("Downstream fails");
	}

	@GetMapping("/downstream/slow")
	public String downstreamSlow() throws InterruptedException {
		// 600 ms is above the 200 ms timeout on slowWithTimeout, so that call times out while
		// slow() waits it out.
		Thread.sleep(600);
		return "slow";
	}

	@GetMapping("/call/auth")
	public String auth() {
		return exampleClient.auth();
	}

	@GetMapping("/call/fail")
	public String fail() {
		// A null fallback result is concatenated as text, giving "null nested fallback" when
		// downstream fails.
		return exampleClient.fail() + " " + nestedClient.fail();
	}

	@GetMapping("/call/slow")
	public String slow() {
		return exampleClient.slow() + " " + exampleClient.slowWithTimeout();
	}

	@GetMapping("/call/plain")
	public String plain() {
		Object factoryBean = beanFactory.getBean("&" + PlainClient.class.getName());
		// Reads the url that PlainClient's factory bean was given, since the annotation declares
		// none.
		return FeignUtils.getServiceApplicationName(exampleClient) + " " + FeignClientFactoryBeanAccessor.getFieldValue(factoryBean, "url");
	}

	/**
	 * The name is "example" unless example.service.name is set, and the port is 8080 when
	 * server.port is unset.
	 */
	@FeignClient(name = "${example.service.name:example}", url = "http://localhost:${server.port:8080}")
	public interface ExampleClient {
		@GetMapping("/downstream/auth")
		String auth();

		@GetMapping("/downstream/fail")
		String fail();

		@GetMapping("/downstream/slow")
		String slow();

		/**
		 * Same path as slow, so the annotation is the only difference between the two calls.
		 */
		@GetMapping("/downstream/slow")
		@HystrixCommand(commandProperties = @HystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "200"))
		String slowWithTimeout();
	}

	@FeignClient(name = "example-nested", url = "http://localhost:${server.port:8080}")
	public interface NestedClient {
		@GetMapping("/downstream/fail")
		String fail();

		/**
		 * Named in no annotation, yet expected in NestedClient's factory bean as its
		 * fallbackFactory.
		 */
		class FallbackFactory implements feign.hystrix.FallbackFactory<NestedClient> {
			@Override
			public NestedClient create(Throwable cause) {
				// NestedClient has a single method, so a lambda implements it, and every call
				// returns the same string.
				return () -> "nested fallback";
			}
		}
	}

	/**
	 * Has no url and no load balancer here, so nothing calls it.
	 */
	@FeignClient(name = "example-plain", fallback = PlainClient.Fallback.class)
	public interface PlainClient {
		/**
		 * Needs no method bodies because PlainClient declares no methods.
		 */
		class Fallback implements PlainClient {
		}
	}
}
