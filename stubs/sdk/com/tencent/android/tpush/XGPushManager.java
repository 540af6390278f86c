// Stand-in for the Tencent XG push SDK's XGPushManager: hands out a device token kept in SharedPreferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
	/**
	 * Answers callback.onSuccess(token, 0) on the calling thread; the token is made once per
	 * install and then stays the same.
	 */
	public static void registerPush(Context context, XGIOperateCallback callback) {
		// The token is made locally, while the SDK gets it from the XG push service.
		SharedPreferences sp = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).commit();
		}
		callback.onSuccess(token, 0);
	}
}
