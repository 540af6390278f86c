// Stand-in for the Tencent XG push SDK's notification-shown result (the app reads none of its members).
package com.tencent.android.tpush;

/**
 * Empty, unlike the SDK's shown-notification result.
 */
public class XGPushShowedResult {
}
