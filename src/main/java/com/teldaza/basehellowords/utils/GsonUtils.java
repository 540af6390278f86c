/*
 * Hands out one shared Gson, made when the class loads.
 */
package com.teldaza.basehellowords.utils;

import com.google.gson.Gson;

public class GsonUtils {

	private static final Gson gson = new Gson();

	public static Gson getInstance() {
		return gson;
	}
}
