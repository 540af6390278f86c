/*
 * Runs a word test on the question list held by WordTestConstants. A ViewPager shows one page per
 * word plus an extra page at index wordItems.size() that serves as the answer sheet. The top-right
 * button opens AnswerSheetActivity, whose chosen index either moves the pager or, when -1, ends
 * the test in AnswerResultActivity. Back from the sheet page returns to the last question;
 * anywhere else, exit() resets the shared test state before leaving. Audio plays through a bound
 * AudioPlayerService, with calls ignored until the binding completes.
 */
package com.teldaza.basehellowords.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.adapter.WordTestAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.fragment.AnswerSheetFragment;
import com.teldaza.basehellowords.fragment.NewWordAnswerSheetFragment;
import com.teldaza.basehellowords.fragment.NewWordTestFragment;
import com.teldaza.basehellowords.interfac.WordTestInterface;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.service.AudioPlayerService;

import java.io.Serializable;
import java.util.List;

public class NewWordTestActivity extends BaseFragmentActivity implements WordTestInterface{

	
	private List<WordItem> wordItems;
	
	private ViewPager mViewPager;

	private AudioPlayerService audioPlayerService;
	private boolean mBound = false;
	private int playerState = -1;
	private WordTestAdapter mAdapter;
	private ImageButton mAdd,mHind,mSettings,mBack;
	private TextView mTitle;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_test);
		initView();
		initListener();
		initData();
	}
	/**
	 * Index of the last question page shown. It never holds the sheet index, because
	 * onPageSelected updates it only for question pages.
	 */
	private int currentItem = 0;
	@Override
	protected void initView() {
		wordItems = WordTestConstants.getInstance().getQuestionWordItems();
		mAdd = (ImageButton) findViewById(R.id.topbar_right_word);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mSettings = (ImageButton) findViewById(R.id.topbar_right_settings);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mViewPager = (ViewPager) findViewById(R.id.word_test_vp);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mHind.setVisibility(View.GONE);
		mBack.setImageResource(R.drawable.back);
		mAdd.setVisibility(View.GONE);
		mSettings.setImageResource(R.drawable.top_right_vo);
		mTitle.setText(R.string.test_str);
		Intent intent = new Intent (this, AudioPlayerService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	public void setCurrentItem(int curIndex){
		if(mViewPager != null && wordItems != null){
			mViewPager.setCurrentItem(curIndex);
		}
	}
	
	int pageStatus = 0;
	@Override
	protected void initListener() {
		mSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				// The list is cast to Serializable, so the list supplied by WordTestConstants must
				// be a serializable implementation. Request code 0 is the one onActivityResult
				// checks.
				b.putSerializable("wordItems", (Serializable) wordItems);
				startActivityForResult(new Intent(getBaseContext(), AnswerSheetActivity.class).putExtras(b),0);
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mViewPager != null) {
					int c = mViewPager.getCurrentItem();
					// An index equal to the word count is the sheet page, and from there back
					// moves to the last question: with 10 words the sheet is at 10 and back goes
					// to 9.
					if (c == wordItems.size()) {
						mViewPager.setCurrentItem(c - 1);
					} else {
						exit();
						finish();
					}
				} else {
					exit();
					finish();
				}
			}
		});
		// Captured once; the sheet-page check below compares against this fixed value.
		final int size = wordItems.size();
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					if(arg0 == wordItems.size()){
						mSettings.setVisibility(View.INVISIBLE);
						mTitle.setText(R.string.sheet_str);
					}else{
						mSettings.setVisibility(View.VISIBLE);
						mTitle.setText(R.string.test_str);
					}
					// Stops the question fragment being left before currentItem moves on. Arriving
					// at the sheet page leaves currentItem on the last question.
					if(currentItem != size){
						NewWordTestFragment fragment = (NewWordTestFragment)mAdapter.instantiateItem(mViewPager, currentItem);
						fragment.stopPause();
					}
					if (arg0 != size) {
						currentItem = arg0;
						// Autoplay starts only when the last scroll-state change reported
						// SCROLL_STATE_SETTLING.
						if(pageStatus == ViewPager.SCROLL_STATE_SETTLING){
							NewWordTestFragment newWordTestFragment = (NewWordTestFragment)mAdapter.instantiateItem(mViewPager, arg0);
							newWordTestFragment.startPlayTask();
						}
					}
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				@Override
				public void onPageScrollStateChanged(int arg0) {
					pageStatus = arg0;
				}
			});
	}
	
	/**
	 * Calls the reset methods on the two singletons that hold test state.
	 */
	private void exit(){
		WordTestConstants.getInstance().setBack();
		AnswerSheetFragment.getInstance().setEmpty();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode && requestCode == 0) {
			// A selectItem of -1 ends the test and shows results. Any other value is a page index,
			// and it defaults to 0 when the extra is absent.
			int pos = data.getIntExtra("selectItem", 0);
			if (pos == -1) {
				startActivity(new Intent(getBaseContext(), AnswerResultActivity.class));
				finish();
			} else {
				setCurrentItem(data.getIntExtra("selectItem", 0));
			}
		}
	}
	
	private void initData() {
		// The worker thread only posts back to the UI thread, so the adapter is built on the UI
		// thread shortly after onCreate returns. Until then mAdapter is null and the pager has no
		// pages; with no question list, the pager stays empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(wordItems != null){
							mAdapter = new WordTestAdapter(getSupportFragmentManager());
							mAdapter.setList(wordItems);
							mViewPager.setAdapter(mAdapter);
						}
					}
				});
			}
		}).start();
	}
	
	public int getCurrentItem(){
		return currentItem;
	}
	
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioPlayerService.AudioPlayerBinder myBinder = (AudioPlayerService.AudioPlayerBinder) service;
			audioPlayerService = myBinder.getService();
			mBound = true;
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent (this, AudioPlayerService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}
	/**
	 * Unbinding happens here rather than in onStop, so the binding lasts while the screen is
	 * hidden.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbind from the service
		unbindService(conn);
		mBound = false;
	}
	
	public void playAudio(String audioName) {
		if (mBound) {
			audioPlayerService.playAudio(audioName);
			playerState = 0;
		}
	}
	
	public void playAudio(String audioName,Long beginTime) {
		if (mBound) {
			audioPlayerService.playAudio(audioName,beginTime);
			playerState = 0;
		}
	}

	public void releasePlayer() {
		if (mBound) {
			audioPlayerService.releaseMediaPlayer();
			playerState = 3;
		}
	}
	
	/**
	 * Returns the last recorded command: -1 none, 0 playing, 1 paused, 3 released.
	 */
	public int getPlayeStatus(){
		return playerState;
	}
	public void pausePlayer() {
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}
	/**
	 * Interface callback that advances one page and refreshes the answer sheet fragment; from the
	 * last question it lands on the sheet page.
	 */
	@Override
	public void setCurrentItem() {
		if(mViewPager != null && wordItems != null){
			mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
			NewWordAnswerSheetFragment.getInstance().updataView(); 
		}
	}
	

	/**
	 * Only the first back-key event is handled. On the sheet page it is consumed and moves to the
	 * last question; elsewhere exit() runs and the key passes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mViewPager != null) {
				int c = mViewPager.getCurrentItem();
				if (c == wordItems.size()) {
					mViewPager.setCurrentItem(c - 1);
					return true;
				} else {
					exit();
				}
			} else {
				exit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
