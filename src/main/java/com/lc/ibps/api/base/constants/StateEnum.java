/*
 * Error states, each pairing a numeric code with a message text; the tests expect the first code
 * on the exception raised for a null FeignClient.
 */
package com.lc.ibps.api.base.constants;

public enum StateEnum {
	ERROR_PARAMETER_FEIGNCLIENT_REQUIRED(6000101, "FeignClient is required!"),
	ERROR_PARAMETER_FEIGNCLIENTFACTORYBEAN_REQUIRED(6000102, "FeignClientFactoryBean is required!");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
