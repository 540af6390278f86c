// Stand-in for the Tencent XG push SDK's XGPushBaseReceiver: turns its PUSH_MESSAGE broadcast into the callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast "com.tencent.android.tpush.action.PUSH_MESSAGE" carries the int extra "type"
 * (one of the TYPE_ constants), "errorCode", "tagName", and for a click "actionType" (long) and
 * "activity".
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final int TYPE_REGISTER = 1;
	public static final int TYPE_UNREGISTER = 2;
	public static final int TYPE_SET_TAG = 3;
	public static final int TYPE_DELETE_TAG = 4;
	public static final int TYPE_TEXT_MESSAGE = 5;
	public static final int TYPE_NOTIFACTION_SHOWED = 6;
	public static final int TYPE_NOTIFACTION_CLICKED = 7;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			return;
		}
		int errorCode = intent.getIntExtra("errorCode", 0);
		switch (intent.getIntExtra("type", 0)) {
		case TYPE_REGISTER:
			// The result here is always empty, while the SDK's registration result carries details
			// such as the device token.
			onRegisterResult(context, errorCode, new XGPushRegisterResult());
			break;
		case TYPE_UNREGISTER:
			onUnregisterResult(context, errorCode);
			break;
		case TYPE_SET_TAG:
			onSetTagResult(context, errorCode, intent.getStringExtra("tagName"));
			break;
		case TYPE_DELETE_TAG:
			onDeleteTagResult(context, errorCode, intent.getStringExtra("tagName"));
			break;
		case TYPE_TEXT_MESSAGE:
			// Also empty, while the SDK's text message carries its title and content.
			onTextMessage(context, new XGPushTextMessage());
			break;
		case TYPE_NOTIFACTION_SHOWED:
			onNotifactionShowedResult(context, new XGPushShowedResult());
			break;
		case TYPE_NOTIFACTION_CLICKED:
			onNotifactionClickedResult(context, new XGPushClickedResult(
					intent.getLongExtra("actionType", 0L), intent.getStringExtra("activity")));
			break;
		default:
			break;
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);
}
