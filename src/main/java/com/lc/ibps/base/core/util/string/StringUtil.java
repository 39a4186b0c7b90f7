package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	/**
	 * Concatenates the arguments; null ones are left out.
	 */
	public static String build(Object... args) {
		// Joins with no separator, so build("a.", "b") gives "a.b"; a null array gives null.
		return StringUtils.join(args);
	}
}
