/*
 * Runs a listening test as a pager over the question list from WordTestConstants, and treats index
 * wordItems.size(), one past the last question, as the answer sheet page. Moving between question
 * pages stops the page being left and, for settling scrolls, starts the new page's playback. The
 * top-right button opens AnswerSheetActivity for a result: a selectItem of -1 opens
 * AnswerResultActivity and ends the test, and any other value jumps to that page. Fragments play
 * audio through the bound AudioPlayerService and advance with setCurrentItem(), which also
 * refreshes AnswerSheetFragment. Back on the sheet page returns to the last question; elsewhere it
 * resets shared test state through exit.
 */
package com.teldaza.basehellowords.activity;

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
import com.teldaza.basehellowords.fragment.WordTestFragment;
import com.teldaza.basehellowords.interfac.WordTestInterface;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.service.AudioPlayerService;

import java.io.Serializable;
import java.util.List;

public class WordTestActivity extends BaseFragmentActivity implements
		WordTestInterface {
	private List<WordItem> wordItems;
	private ImageButton mAdd;
	private ImageButton mHind;
	private ImageButton mSettings;
	private ImageButton mBack;
	private TextView mTitle;
	private ViewPager mViewPager;
	private WordTestAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_test);

		initView();
		initListener();
		initData();
	}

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

		Intent intent = new Intent(this, AudioPlayerService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Jumps straight to a page; ignored until the pager and list are set.
	 */
	public void setCurrentItem(int item) {
		if (mViewPager != null && wordItems != null) {
			mViewPager.setCurrentItem(item);
		}
	}

	/**
	 * Last question page selected; it is never set to the sheet index, so onPageSelected can look
	 * up the question fragment being left.
	 */
	private int currentItem = 0;

	@Override
	protected void initListener() {
		mSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The list is cast to Serializable, so its runtime type must be serializable;
				// request code 0 is matched in onActivityResult.
				bundle.putSerializable("wordItems",
						(Serializable) wordItems);
				startActivityForResult(new Intent(getBaseContext(),
						AnswerSheetActivity.class).putExtras(bundle), 0);
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mViewPager != null) {
					int currentPosition = mViewPager.getCurrentItem();
					// On the sheet page, back steps to the last question instead of leaving.
					if (currentPosition == wordItems.size()) {
						mViewPager.setCurrentItem(currentPosition - 1);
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
		// Captured once; the listener compares page positions against this count.
		final int size = wordItems.size();
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				pageStatus = arg0;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				if (position == wordItems.size()) {
					mSettings.setVisibility(View.INVISIBLE);
					mTitle.setText(R.string.sheet_str);
				} else {
					mSettings.setVisibility(View.VISIBLE);
					mTitle.setText(R.string.test_str);
				}

				// Stops the question page being left before currentItem moves on.
				if (currentItem != size) {
					WordTestFragment frag = (WordTestFragment) mAdapter
							.instantiateItem(mViewPager, currentItem);
					frag.stopPause();
				}

				// The sheet page is not a WordTestFragment, so selecting it leaves currentItem
				// unchanged and starts no playback.
				if(position!=size){
					currentItem = position;
					if (pageStatus == ViewPager.SCROLL_STATE_SETTLING) {
						WordTestFragment fragment = (WordTestFragment) mAdapter
								.instantiateItem(mViewPager, position);
						fragment.startPlayTask();
					}
				}

				
			}
		});
	}

	/**
	 * Resets the shared state in WordTestConstants and AnswerSheetFragment's instance; both back
	 * paths call it before the activity ends.
	 */
	private void exit() {
		WordTestConstants.getInstance().setBack();
		AnswerSheetFragment.getInstance().setEmpty();
	}

	private void initData() {
		// The worker thread only posts to the UI thread, so setAdapter runs as a later message,
		// after onCreate has returned.
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (wordItems != null) {
							mAdapter = new WordTestAdapter(
									getSupportFragmentManager());
							mAdapter.setList(wordItems);
							mViewPager.setAdapter(mAdapter);
						}
					}
				});
			}
		}).start();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	@Override
	protected void onStart() {
		Intent intent = new Intent(this, AudioPlayerService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	/**
	 * Same codes as in the word pages: 0 after play, 1 after pause, 3 after release, -1 before any
	 * of these.
	 */
	private boolean mBound = false;
	private int playerState = -1;

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioPlayerService.AudioPlayerBinder binder = (AudioPlayerService.AudioPlayerBinder) service;
			audioPlayerService = binder.getService();
			mBound = true;
		}
	};

	private AudioPlayerService audioPlayerService;

	@Override
	public void onPause() {
		super.onPause();
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only here, so the binding lasts while the activity is stopped.
		unbindService(conn);
		mBound = false;
	}

	public void playAudio(String fileName) {
		if (mBound) {
			audioPlayerService.playAudio(fileName);
			playerState = 0;
		}
	}

	public void playAudio(String fileName, Long delay) {
		if (mBound) {
			audioPlayerService.playAudio(fileName, delay);
			playerState = 0;
		}

	}

	public void releasePlayer() {
		if (mBound) {
			audioPlayerService.releaseMediaPlayer();
			playerState = 3;
		}
	}

	public int getPlayeStatus() {
		return playerState;
	}

	public void pausePlayer() {
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}

	/**
	 * Posted to the UI thread from a worker thread, so the jump runs as a later message rather
	 * than inside onActivityResult.
	 */
	private void onActivityResultSet(final int selectItem) {

		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (mViewPager != null && wordItems != null) {
							mViewPager.setCurrentItem(selectItem);
						}
					}
				});
			}
		}).start();

	}

	int pageStatus = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode && requestCode == 0) {
			// -1 ends the test; any other value is a page index, and 0 is used when the extra is
			// absent.
			int selectItem = data.getIntExtra("selectItem", 0);
			if (selectItem == -1) {
				startActivity(new Intent(getBaseContext(),
						AnswerResultActivity.class));
				this.finish();
			} else {
				Intent intent = new Intent(this, AudioPlayerService.class);
				bindService(intent, conn, Context.BIND_AUTO_CREATE);
				onActivityResultSet(selectItem);
			}
		}
	}

	/**
	 * Interface callback that advances one page, for example from question 3 to 4, then refreshes
	 * the answer sheet view.
	 */
	@Override
	public void setCurrentItem() {

		if (mViewPager != null && wordItems != null) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			AnswerSheetFragment.getInstance().updataView();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Matches the top-bar back button: on the sheet page it steps back and consumes the event;
		// otherwise exit resets state and the event goes on to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (mViewPager != null) {
				int currentPosition = mViewPager.getCurrentItem();
				if (currentPosition == wordItems.size()) {
					mViewPager.setCurrentItem(currentPosition - 1);
					return true;
				}
				exit();
			} else {
				exit();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
