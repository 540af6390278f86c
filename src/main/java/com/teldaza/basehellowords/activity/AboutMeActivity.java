/*
 * Shows the About screen and fills in the app name and version. The shared top bar is set to a
 * back button and a title. Back finishes the activity, and tapping the about text opens a fixed
 * web address through an implicit VIEW intent.
 */
package com.teldaza.basehellowords.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.utils.BasicUtils;

public class AboutMeActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton mWord;
	private ImageButton mSetting;
	private ImageButton mHind;
	private TextView mTitle;
	private ImageButton mBack;
	private TextView mTxt;
	private TextView mVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_me);
		initView();
		initListener();
	}

	@Override
	protected void initView() {
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mTxt = (TextView) findViewById(R.id.about_me_txt);
		mVersion = (TextView) findViewById(R.id.setting_app_version);
		// Kept local because the app name is set once here and never touched again.
		TextView mAppName = (TextView) findViewById(R.id.setting_app_name);
		
		mHind.setVisibility(View.GONE);
		mWord.setVisibility(View.GONE);
		mBack.setImageResource(R.drawable.back);
		mBack.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the settings button's space in the top bar layout.
		mSetting.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.setting_about_me);
		mAppName.setText(R.string.app_name);
		// If looking up the version name throws, the exception is only printed and the version
		// view keeps the text from the layout.
		try {
			mVersion.setText("V " + BasicUtils.getVersionName(getBaseContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initListener() {
		mBack.setOnClickListener(this);
		mTxt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both listeners set in initListener route here, so the view id decides what happens.
		int id = v.getId();
		if (id == R.id.topbar_left_hs) {
			finish();
		} else if (id == R.id.about_me_txt) {
			// If no installed app handles the VIEW intent, startActivity throws
			// ActivityNotFoundException.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://www.lessons.example/");
			intent.setData(content_url);
			startActivity(intent);
		}
	}

}
