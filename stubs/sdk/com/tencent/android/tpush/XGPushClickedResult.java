// Stand-in for the Tencent XG push SDK's notification-click result.
package com.tencent.android.tpush;

/**
 * Lacks the SDK result's title and content.
 */
public class XGPushClickedResult {
	private final long actionType;
	private final String activityName;

	public XGPushClickedResult(long actionType, String activityName) {
		this.actionType = actionType;
		this.activityName = activityName;
	}

	/** 0 means the notification was clicked. */
	public long getActionType() {
		return actionType;
	}

	public String getActivityName() {
		return activityName;
	}
}
