// Stand-in for the Tencent XG push SDK's registration result (the app reads none of its members).
package com.tencent.android.tpush;

/**
 * Empty, unlike the SDK's registration result.
 */
public class XGPushRegisterResult {
}
