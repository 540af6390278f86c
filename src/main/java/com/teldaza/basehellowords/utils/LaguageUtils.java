/*
 * Chooses and applies the app's UI language, keeping the chosen code in shared preferences under
 * SYSTEM_LANGUAGE. setLanguage settles the code on first run and reapplies it later,
 * changeLanguage records a user's choice, and getLanguage and getLanguageIndex read it back.
 */
package com.teldaza.basehellowords.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.teldaza.basehellowords.activity.MyApplication;

import java.util.Locale;

public class LaguageUtils {
	
	@SuppressLint("DefaultLocale")
	public static String getLanguage(Context context) {
		SharedPreferenceUtils mManager = SharedPreferenceUtils
				.getInstance(context);
		String language = mManager.getSharedKey(Constants.SYSTEM_LANGUAGE);
		// Falls back to the device locale's language without storing it, so this can return codes
		// such as "fr" that setLanguage would never store.
		if (StringUtil.isEmpty(language)) {
			Configuration config = context.getResources().getConfiguration();
			language = config.locale.getLanguage();
		} 
		return language;
	}
	
	public static void setLanguage(Context context) {
		SharedPreferenceUtils mManager = SharedPreferenceUtils
				.getInstance(context);
		String language = mManager.getSharedKey(Constants.SYSTEM_LANGUAGE);
		if (StringUtil.isEmpty(language)) {
			Configuration config = context.getResources().getConfiguration();
			String lanString = config.locale.getLanguage();
			android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// English is the default: it is stored first and overwritten only for ja, ko or zh, so
			// a device set to "fr" ends up storing "en".
			config.locale=Locale.ENGLISH;
			mManager.setSharedKey(Constants.SYSTEM_LANGUAGE,Constants.LANGUAGE_ENGLISH);
			if (Constants.LANGUAGE_JAPANESE.equals(lanString)) {
				config.locale=Locale.JAPANESE;
				mManager.setSharedKey(Constants.SYSTEM_LANGUAGE,Constants.LANGUAGE_JAPANESE);
			} else if (Constants.LANGUAGE_KOREAN.equals(lanString)) {
				config.locale=Locale.KOREAN;
				mManager.setSharedKey(Constants.SYSTEM_LANGUAGE,Constants.LANGUAGE_KOREAN);
			} else if (Constants.LANGUAGE_CHINESE.equals(lanString)) {
				config.locale=Locale.CHINESE;
				mManager.setSharedKey(Constants.SYSTEM_LANGUAGE,Constants.LANGUAGE_CHINESE);
			}
			// Updating the Resources configuration makes later resource lookups through this
			// context use the chosen locale.
			context.getResources().updateConfiguration(config, dm);
		} else {
			Configuration config = context.getResources().getConfiguration();
			android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
			config.locale=Locale.ENGLISH;
			if (Constants.LANGUAGE_JAPANESE.equals(language)) {
				config.locale=Locale.JAPANESE;
			} else if (Constants.LANGUAGE_KOREAN.equals(language)) {
				config.locale=Locale.KOREAN;
			} else if (Constants.LANGUAGE_CHINESE.equals(language)) {
				config.locale=Locale.CHINESE;
			}
			context.getResources().updateConfiguration(config, dm);
		}
	}
	
	public static void changeLanguage(Context context,String languageStr,Locale local) {
		SharedPreferenceUtils mManager = SharedPreferenceUtils
				.getInstance(context);
		String language = mManager.getSharedKey(Constants.SYSTEM_LANGUAGE);
		// Does nothing when the requested code already matches the stored one; otherwise it
		// applies the locale, clears the language cached in MyApplication and stores the new code.
		if (TextUtils.isEmpty(language)||!languageStr.equals(language)) {
			Configuration config = context.getResources().getConfiguration();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			config.locale = local;
			context.getResources().updateConfiguration(config, dm);
			MyApplication.getInstance().setLanguage(null);
			mManager.setSharedKey(Constants.SYSTEM_LANGUAGE,languageStr);
	}
	
	}
	
	public static int getLanguageIndex() {
		SharedPreferenceUtils mManager = SharedPreferenceUtils
				.getInstance(MyApplication.getInstance());
		String language = mManager.getSharedKey(Constants.SYSTEM_LANGUAGE);
		// Maps en to 1, ja to 2, ko to 3 and anything else, zh included, to 0; equals is called on
		// the stored value, so that value must exist.
		return language.equals(Constants.LANGUAGE_ENGLISH) ? 1
						: (language.equals(Constants.LANGUAGE_JAPANESE) ? 2
								: (language.equals(Constants.LANGUAGE_KOREAN) ? 3
										: 0));
	}
}
