/*
 * Null-safe emptiness checks; a string of spaces counts as not empty.
 */
package com.teldaza.basehellowords.utils;

/**
 * Null-safe string checks.
 */
public class StringUtil {

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
