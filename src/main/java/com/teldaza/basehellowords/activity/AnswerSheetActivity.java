/*
 * Hosts the answer sheet in the main container. The current category in the WordTestConstants
 * singleton picks which of two fragment types is shown. The top bar shows only a back button,
 * which finishes the activity.
 */
package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.fragment.AnswerSheetFragment;
import com.teldaza.basehellowords.fragment.NewWordAnswerSheetFragment;

public class AnswerSheetActivity extends BaseFragmentActivity {
	private ImageButton mAdd;
	private ImageButton mSettings;
	private ImageButton mHind;
	private TextView mTitle;
	private ImageButton mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_sheet);
		initView();
		initListener();
	}

	@SuppressLint("Recycle")
	@Override
	protected void initView() {
		mAdd = (ImageButton) findViewById(R.id.topbar_right_word);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mSettings = (ImageButton) findViewById(R.id.topbar_right_settings);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);

		mTitle.setText(R.string.sheet_str);

		// Category 0 gets AnswerSheetFragment and any other value gets NewWordAnswerSheetFragment.
		if (WordTestConstants.getInstance().getCurrentCategory() == 0) {
			AnswerSheetFragment fragment = AnswerSheetFragment.newInstance();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// replace removes any fragment already in main_lin before adding this one.
			ft.replace(R.id.main_lin, fragment);
			// commit is asynchronous, so the fragment is attached after initView returns, not
			// during this call.
			ft.commit();
		} else {
			NewWordAnswerSheetFragment fragment = NewWordAnswerSheetFragment.newInstance();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.main_lin, fragment);
			ft.commit();
		}
		mBack.setImageResource(R.drawable.back);
		mHind.setVisibility(View.GONE);
		mSettings.setVisibility(View.GONE);
		// INVISIBLE keeps the add button's layout space, while the hint and settings buttons are
		// GONE and take none.
		mAdd.setVisibility(View.INVISIBLE);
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
