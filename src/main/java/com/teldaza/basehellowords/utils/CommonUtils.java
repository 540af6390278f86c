/*
 * Reads and writes one boolean per key in the shared SP_BASIC file; saving uses commit, which
 * writes synchronously before returning.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;

/**
 * Boolean flags kept in the preferences file {@link Constants#SP_BASIC}.
 */
public class CommonUtils {

	public static boolean getSharedPreference(Context ctx, String key, boolean def) {
		// def is returned when the key was never saved.
		return ctx.getSharedPreferences(Constants.SP_BASIC, Context.MODE_PRIVATE).getBoolean(key, def);
	}

	public static void saveSharedPreference(Context ctx, String key, boolean value) {
		ctx.getSharedPreferences(Constants.SP_BASIC, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
