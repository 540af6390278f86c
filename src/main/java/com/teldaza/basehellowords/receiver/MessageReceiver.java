/*
 * Handles callbacks from the XGPush receiver base class, leaving all of them empty except
 * notification clicks. On a click, it opens StartPageActivity in a new task, but only when the
 * notification names "defaultActivity" and the app is hidden, has no tracked activities, or
 * already has the start page on top.
 */
package com.teldaza.basehellowords.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.StartPageActivity;
import com.teldaza.basehellowords.utils.BasicUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.LinkedList;

public class MessageReceiver extends XGPushBaseReceiver {
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {

	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		// Either argument may be null; without this guard, the calls on them below would throw.
		if (context == null || message == null) {
			return;
		}
		// action type 0: the notification was clicked
		if (message.getActionType() == 0L) {
			LinkedList<Activity> acts = MyApplication.getInstance()
					.getAllAtys();
			// The start page is launched only when the user is not already inside the app. The app
			// counts as not in use when it isn't showing, when MyApplication tracks no activities,
			// or when the last tracked activity is the start page itself. A visible app with
			// another screen on top is left alone.
			if (!BasicUtils.isApplicationShowing(context.getPackageName(),
					context) || (acts == null) || (acts.size() == 0)
					|| acts.getLast() instanceof StartPageActivity) {
				if (message.getActivityName().equals("defaultActivity")) {
					Intent it = new Intent(context, StartPageActivity.class);
					// The context here is not an Activity, so starting an activity from it needs
					// FLAG_ACTIVITY_NEW_TASK, or the platform rejects the call.
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				}
			}
		}
	}
}
