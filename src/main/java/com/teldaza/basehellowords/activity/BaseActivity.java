/*
 * Base for the app's plain screens. On create, each instance registers itself with the application
 * singleton, and it takes itself off again on destroy. It also holds an optional loading dialog
 * that subclasses show and clearDialog hides.
 */
package com.teldaza.basehellowords.activity;

import android.app.Activity;
import android.os.Bundle;

import com.teldaza.basehellowords.view.HsDialog;

/**
 * Base of the plain screens: keeps the application's activity stack and the loading dialog.
 * Subclasses call initView() and initListener() themselves after setContentView.
 */
public abstract class BaseActivity extends Activity {

	protected HsDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().pushAty(this);
	}

	@Override
	protected void onDestroy() {
		// removeAty only removes the top activity, so a screen finished below another would stay.
		MyApplication.getInstance().getAllAtys().remove(this);
		super.onDestroy();
	}

	protected abstract void initView();

	protected abstract void initListener();

	protected void clearDialog() {
		// Does nothing when no dialog was made or it is already hidden, so it can be called on
		// every exit path.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
