/*
 * Shows a fixed settings sub-screen that reuses the shared top bar. onCreate inflates the layout,
 * then initView sets up the bar and initListener wires the back button, which closes the screen.
 */
package com.teldaza.basehellowords.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldaza.basehellowords.R;

public class SharedActivity extends BaseActivity implements View.OnClickListener{
	private TextView mTitle;
	private ImageButton mWord;
	private ImageButton mHind;
	private ImageButton mSetting;
	private ImageButton mBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shared);
		initView();
		initListener();
	}

	@Override
	protected void initView() {
		mWord = (ImageButton)findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton)findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton)findViewById(R.id.topbar_left_hind);
		mTitle = (TextView)findViewById(R.id.topbar_center_txt);
		mBack = (ImageButton)findViewById(R.id.topbar_left_hs);
		// Only the back button stays usable. The word and hint buttons are GONE and free their
		// space, while settings is INVISIBLE so it still takes its slot in the bar.
		mHind.setVisibility(View.GONE);
		mWord.setVisibility(View.GONE);
		mBack.setImageResource(R.drawable.back);
		mBack.setVisibility(View.VISIBLE);
		mSetting.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.setting_shared);
	}

	@Override
	protected void initListener() {
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only mBack is registered in initListener, so any other id falls to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.topbar_left_hs:
			finish();
			break;
		default:
			break;
		}
	}

}
