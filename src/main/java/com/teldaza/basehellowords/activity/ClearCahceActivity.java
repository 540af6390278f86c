/*
 * Shows the clear-cache screen, with only the top bar set up in code. The hint and word buttons
 * are hidden, the back icon and title are set, and the back button finishes the activity.
 */
package com.teldaza.basehellowords.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldaza.basehellowords.R;

public class ClearCahceActivity extends BaseActivity {

	private ImageButton mWord;
	private ImageButton mSetting;
	private ImageButton mHind;
	private TextView mTitle;
	private ImageButton mBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_clear_cache);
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
		
		mHind.setVisibility(View.GONE);
		mWord.setVisibility(View.GONE);
		mBack.setImageResource(R.drawable.back);
		mBack.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the settings button's space in the top bar layout, unlike the GONE
		// buttons above.
		mSetting.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.clearcache_str);
	}
	
	@Override
	protected void initListener() {
		// Back is the only control this activity wires, and it just finishes the activity.
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
