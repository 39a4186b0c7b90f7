/*
 * Unchecked exception that carries a numeric code beside its message, so callers can tell errors
 * apart by code.
 */
package com.lc.ibps.base.core.exception;

public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public BaseException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
