/*
 * Static FAQ screen: onCreate inflates the layout, then initView binds and configures the shared
 * top bar, then initListener hooks the back button. initView must run first because initListener
 * uses the mBack it assigns.
 */
package com.teldaza.basehellowords.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldaza.basehellowords.R;

/**
 * FAQ screen on the shared top bar; its text is in the layout. The back button closes the screen.
 */
public class FAQActivity extends BaseActivity {

	private ImageButton mWord;
	private ImageButton mSetting;
	private ImageButton mHind;
	private TextView mTitle;
	private ImageButton mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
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

		// Of the top bar's buttons only back stays usable here; it reuses the left slot with the
		// back image.
		mHind.setVisibility(View.GONE);
		mWord.setVisibility(View.GONE);
		mBack.setImageResource(R.drawable.back);
		mBack.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the settings button's space in the bar, unlike the GONE buttons above.
		mSetting.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.setting_faq);
	}

	@Override
	protected void initListener() {
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
