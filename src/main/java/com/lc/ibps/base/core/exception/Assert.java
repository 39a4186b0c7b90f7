/*
 * Null check that throws a BaseException carrying the given text and code.
 */
package com.lc.ibps.base.core.exception;

public class Assert {
	public static void notNull(Object object, String text, int code) {
		if (object == null) {
			throw new BaseException(text, code);
		}
	}
}
