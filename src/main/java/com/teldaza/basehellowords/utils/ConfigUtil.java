/*
 * Reads string and integer settings from the config.properties asset; every call opens and parses
 * the file afresh, and the typed getters build on readProperty.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigUtil {
	/**
	 * Splits the ORG_ID_ARRAY value on literal '|' characters; a missing key gives an empty array,
	 * while a failed read yields "" and so a one-element array holding an empty string.
	 */
	public static String[] getOrgsId(Context context) {
		String orgStr = readProperty(context, "ORG_ID_ARRAY");
		if (orgStr == null) {
			return new String[]{};
		} else {
			return orgStr.split("\\|");
		}
	}
	
	public static String readProperty(Context context, String key) {
		Properties prop = new Properties();
		InputStream is = null;
		// Stays "" when the asset cannot be opened or parsed, but becomes null when the file loads
		// and lacks the key.
		String value = "";
		try {
			is = context.getAssets().open("config.properties");
			prop.load(is);
			value = prop.getProperty(key);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}
	
	public static String getString(Context context, String key) {
		 return readProperty(context, key);
	 }
	 
	 public static int getInt(Context context, String key) {
		 String	 value = readProperty(context, key);
		 // Both null and "" map to -9999; a non-numeric value makes parseInt throw
		 // NumberFormatException.
		 if (TextUtils.isEmpty(value)) {
			 return -9999;
		 } else {		
			 return Integer.parseInt(value);
		 }
	 }
	 
	 public static int getLevel(Context context) {
		String level = readProperty(context, "LEVEL");
		if (TextUtils.isEmpty(level)) {
			return -1;
		}else {
			return Integer.parseInt(level);
		}
	 }
}
