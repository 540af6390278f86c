/*
 * Static helpers that read device and package facts from the platform: the Android ID, the model,
 * the version code and name, the phone-state permission, and whether a process runs in the
 * foreground. None of them keeps state. The permission check may start a system request whose
 * answer goes to the activity's onRequestPermissionsResult.
 */
package com.teldaza.basehellowords.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.List;

/**
 * Device and package facts.
 */
public class BasicUtils {

	/**
	 * Request code handed to requestPermissions; the activity's result callback receives it back.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 1;

	public static String getUniqueCode(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static int getVersionCode(Context ctx) throws NameNotFoundException {
		// Flag 0 asks for no extra package details; NameNotFoundException goes to the caller.
		return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
	}

	public static String getVersionName(Context ctx) throws NameNotFoundException {
		return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
	}

	/**
	 * @return true if READ_PHONE_STATE is granted; otherwise asks for it and returns false
	 */
	public static boolean getPermission(Activity aty) {
		if (ActivityCompat.checkSelfPermission(aty, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(aty, new String[] { Manifest.permission.READ_PHONE_STATE },
				REQUEST_READ_PHONE_STATE);
		return false;
	}

	/**
	 * @return true if the process of packageName runs in the foreground
	 */
	public static boolean isApplicationShowing(String packageName, Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Matches the first process whose name equals the package name exactly; a name
				// with a suffix such as ":remote" does not match.
				if (process.processName.equals(packageName)) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// Also reached when getRunningAppProcesses returns null.
		return false;
	}
}
