/*
 * Integration tests that call the example application's Feign clients against its own /downstream
 * endpoints. Most tests use the injected context. The first two start extra contexts through start
 * to check start-up behaviour under given arguments.
 */
package com.lc.ibps.cloud.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.feign.example.ExampleApplication;
import com.lc.ibps.cloud.feign.example.ExampleApplication.ExampleClient;
import com.lc.ibps.cloud.feign.example.ExampleApplication.NestedClient;
import com.lc.ibps.cloud.feign.example.ExampleApplication.PlainClient;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Runs the example application on port 8080; the contexts that other tests start are left open,
 * as closing one resets Archaius for all.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.DEFINED_PORT)
class FeignHystrixTest {
	/**
	 * The first test passes this key as a program argument and checks that it is not copied into
	 * system properties.
	 */
	private static final String FALLBACK_MAX = "hystrix.command.default.fallback.isolation.semaphore.maxConcurrentRequests";

	@Autowired
	private ExampleClient exampleClient;
	@Autowired
	private NestedClient nestedClient;
	@Autowired
	private BeanFactory beanFactory;
	@Autowired
	private TestRestTemplate restTemplate;

	private static BeanFactory start(String... args) {
		// NONE keeps the extra context from binding port 8080, which the main context holds.
		return new SpringApplicationBuilder(ExampleApplication.class).web(WebApplicationType.NONE).run(args);
	}

	@Test
	void setsHystrixDefaultsUnlessConfigured() {
		// Both keys are cleared first, so the result depends only on this start:
		// feign.hystrix.enabled must become "true", while the key given as an argument stays out.
		System.clearProperty("feign.hystrix.enabled");
		System.clearProperty(FALLBACK_MAX);
		start("--" + FALLBACK_MAX + "=5");
		assertEquals("true", System.getProperty("feign.hystrix.enabled"));
		assertNull(System.getProperty(FALLBACK_MAX));
	}

	@Test
	void givesClientsWithoutUrlHttpsWhenSslIsEnabled() {
		// The "&" prefix returns the factory bean rather than the client proxy, so its url field
		// can be read.
		Object plain = start("--server.ssl.enabled=true").getBean("&" + PlainClient.class.getName());
		// PlainClient has no url and gets the protocol plus its name, while ExampleClient keeps
		// its configured url.
		assertEquals("https://example-plain", FeignClientFactoryBeanAccessor.getFieldValue(plain, "url"));
		assertEquals("http://localhost:8080", FeignClientFactoryBeanAccessor.getFieldValue(beanFactory.getBean("&" + ExampleClient.class.getName()), "url"));
	}

	@Test
	void findsServiceApplicationName() {
		// The name placeholder falls back to "example" and resolves to "resolved" once the system
		// property is set.
		assertEquals("example", FeignUtils.getServiceApplicationName(exampleClient));
		System.setProperty("example.service.name", "resolved");
		assertEquals("resolved", FeignUtils.getServiceApplicationName(exampleClient));
		System.clearProperty("example.service.name");
		assertEquals("example-plain", FeignUtils.getServiceApplicationName(PlainClient.class.getAnnotation(FeignClient.class)));
		// An object that is not a Feign client yields null, while a null annotation throws with
		// the FEIGNCLIENT_REQUIRED code.
		assertNull(FeignUtils.getServiceApplicationName(new Object()));
		BaseException e = assertThrows(BaseException.class, () -> FeignUtils.getServiceApplicationName((FeignClient) null));
		assertEquals(StateEnum.ERROR_PARAMETER_FEIGNCLIENT_REQUIRED.getCode(), e.getCode());
	}

	@Test
	void accessorReadsAndWritesFields() {
		Object factoryBean = beanFactory.getBean("&" + NestedClient.class.getName());
		// NestedClient's annotation names no fallback factory, yet its factory bean is expected to
		// hold the nested FallbackFactory.
		assertEquals(NestedClient.FallbackFactory.class, FeignClientFactoryBeanAccessor.getFieldValue(factoryBean, "fallbackFactory"));
		FeignClientFactoryBeanAccessor.setFieldValue(factoryBean, "path", "/written");
		assertEquals("/written", FeignClientFactoryBeanAccessor.getFieldValue(factoryBean, "path"));
		assertThrows(BaseException.class, () -> FeignClientFactoryBeanAccessor.getFieldValue(null, "url"));
		assertThrows(IllegalArgumentException.class, () -> FeignClientFactoryBeanAccessor.setFieldValue(factoryBean, "unknown", null));
	}

	@Test
	void failingCallsGetFallbacks() {
		// ExampleClient declares no fallback and gets null, while NestedClient gets the string
		// from its nested factory.
		assertNull(exampleClient.fail());
		assertEquals("nested fallback", nestedClient.fail());
	}

	@Test
	void forwardsHeadersOfTheServedRequest() {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth("token");
		// Through /call/auth the bearer header reaches downstream. A direct call from the test
		// thread has no servlet request, so downstream returns "null".
		assertEquals("Bearer token", restTemplate.exchange("/call/auth", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
		assertEquals("null", exampleClient.auth());
	}

	@Test
	void appliesHystrixPropertiesFromAnnotations() {
		// Both methods hit the 600 ms endpoint: slow() must finish under its default timeout,
		// while the 200 ms annotation makes slowWithTimeout fall back to null.
		assertEquals("slow", exampleClient.slow());
		assertNull(exampleClient.slowWithTimeout());
	}
}
