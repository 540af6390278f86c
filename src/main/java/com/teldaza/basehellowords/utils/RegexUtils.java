/*
 * Checks an e-mail address against a pattern that needs a local part, a domain and a final label
 * of at least two letters; null fails.
 */
package com.teldaza.basehellowords.utils;

import java.util.regex.Pattern;

public class RegexUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
