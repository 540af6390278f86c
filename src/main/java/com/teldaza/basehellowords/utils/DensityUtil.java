/*
 * Converts between dp, sp and pixels using the display metrics, rounding half up by adding 0.5
 * before truncation.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;

/**
 * Conversions between dp, sp and px for the screen of the given context.
 */
public class DensityUtil {

	public static int dip2px(Context ctx, float dpValue) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		// E.g. 10 dp at density 1.5 gives 15.5, truncated to 15; at 2.75 it gives 28.0, so 28.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2sp(Context ctx, float pxValue) {
		float fontScale = ctx.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int sp2px(Context ctx, float spValue) {
		float fontScale = ctx.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	public static float getWidthInPx(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}
}
