/*
 * Typed access to the SP_BASIC preferences file. getInstance builds a new wrapper on each call,
 * but all wrappers share the same file, and every set commits synchronously.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the preferences file {@link Constants#SP_BASIC}.
 */
public class SharedPreferenceUtils {

	private SharedPreferences settings;

	private SharedPreferenceUtils(Context ctx) {
		settings = ctx.getSharedPreferences(Constants.SP_BASIC, Context.MODE_PRIVATE);
	}

	public static SharedPreferenceUtils getInstance(Context ctx) {
		return new SharedPreferenceUtils(ctx);
	}

	/**
	 * @return the value, or null when unset
	 */
	public String getSharedKey(String key) {
		return settings.getString(key, null);
	}

	public String getSharedKey(String key, String def) {
		return settings.getString(key, def);
	}

	/**
	 * @return the value, or 0 when unset
	 */
	public int getSharedKeyInt(String key) {
		// Reading a key that was saved as a String throws ClassCastException, so each key must
		// keep one type.
		return settings.getInt(key, 0);
	}

	public void setSharedKey(String key, String value) {
		settings.edit().putString(key, value).commit();
	}

	public void setSharedKey(String key, int value) {
		settings.edit().putInt(key, value).commit();
	}
}
