/*
 * Keeps the same activity stack as BaseActivity, for screens that host fragments. The instance is
 * pushed onto the application's stack once the framework has created it and taken off before
 * teardown; no dialog is held here.
 */
package com.teldaza.basehellowords.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that page through support fragments; keeps the application's activity stack.
 * Subclasses call initView() and initListener() themselves after setContentView.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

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
}
