// Stand-in for the Tencent XG push SDK's text message (the app reads none of its members).
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
