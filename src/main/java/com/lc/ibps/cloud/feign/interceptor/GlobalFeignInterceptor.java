/*
 * Works only with RequestAttributes bound to the calling thread. On a Hystrix thread these exist
 * only if the concurrency strategy carried them over.
 */
package com.lc.ibps.cloud.feign.interceptor;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * Copies the headers of the request being served onto every Feign request, except Content-Length.
 */
public class GlobalFeignInterceptor implements RequestInterceptor {
	@Override
	public void apply(RequestTemplate template) {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Outside a servlet request, including when no attributes are bound, the template is left
		// unchanged. Downstream then sees no Authorization header.
		if (!(attributes instanceof ServletRequestAttributes)) {
			return;
		}
		HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// Content-Length describes the incoming body, not the Feign request's body. getHeader
			// copies only the first value of a repeated header.
			if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
				template.header(name, request.getHeader(name));
			}
		}
	}
}
