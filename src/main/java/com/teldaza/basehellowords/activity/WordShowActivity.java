/*
 * Shows the shared word list one word per page, starting at the index in the launching intent's
 * extras. It keeps the previous/next buttons, the "n/total" counter and the add/remove icon in
 * step with the page on screen. It binds to AudioPlayerService so page fragments can call
 * playAudio, pausePlayer and releasePlayer through the activity; each acts only while bound and
 * records a player state code. Background tasks check or toggle whether the shown word is in the
 * user's new-word list, and onTaskFinished and the task listeners update the icon and the word's
 * status flag. The test button runs TopicGeneratedTask and opens WordTestActivity when it reports
 * OK.
 */
package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.adapter.WordShowAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.fragment.WordShowFragment;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.service.AudioPlayerService;
import com.teldaza.basehellowords.service.DealingTaskResult;
import com.teldaza.basehellowords.task.ChangeWordsCollectedTask;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.thread.TopicGeneratedTask;
import com.teldaza.basehellowords.utils.UIUtils;

import java.util.List;

@SuppressLint("HandlerLeak")
public class WordShowActivity extends BaseFragmentActivity implements
		View.OnClickListener, DealingTaskResult {
	/**
	 * Shared list from WordTestConstants; this activity writes each word's add status into its
	 * items, so other holders of the same list see those flags.
	 */
	private List<WordItem> wordItems;
	private ViewPager mVp;
	private ImageButton mBack;
	private ImageButton mSettings;
	private ImageButton mAdd;
	private WordShowAdapter mAdapter;
	private ImageButton adDeleteBtn;
	private RelativeLayout mBannerRel;
	private AudioPlayerService audioPlayerService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; every player method checks
	 * it so audioPlayerService is not used before binding.
	 */
	private boolean mBound = false;
	/**
	 * 0 after play, 1 after pause, 3 after release, and -1 until one of these runs while bound;
	 * fragments read it through getPlayeStatus.
	 */
	private int playerState = -1;
	/**
	 * Index of the page last selected; onPageSelected reads it before overwriting it so it can
	 * stop the page being left.
	 */
	private int currentItem = 0;
	/**
	 * Denominator of the counter; it stays 0 when the list is empty, because initData then skips
	 * setup.
	 */
	private int currentAllSize = 0;
	private WordDbManager mDbManager;

	private Button mTestBtn;
	private Button mNextBtn;
	private Button mPreBtn;
	private TextView mCurrentTv;

	private boolean[] wordCollected;
	private GenericTask getStatusTask;
	private GenericTask getNewWordStatusTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_show);
		initView();
		initListener();
		initData();
	}

	@Override
	protected void initView() {
		wordItems = WordTestConstants.getInstance().getWordItems();
		// getExtras() is used directly, so the launching intent must carry extras; a missing
		// "currentIndex" key gives 0.
		currentItem = getIntent().getExtras().getInt("currentIndex");
		mVp = (ViewPager) findViewById(R.id.word_show_vp);
		mPreBtn = (Button) findViewById(R.id.word_show_pre);
		mNextBtn = (Button) findViewById(R.id.word_show_next);
		mTestBtn = (Button) findViewById(R.id.word_show_test);
		mAdd = (ImageButton) findViewById(R.id.topbar_right_word);
		ImageButton mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mSettings = (ImageButton) findViewById(R.id.topbar_right_settings);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		TextView mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mCurrentTv = (TextView) findViewById(R.id.word_test_current_txt);
		mBannerRel = (RelativeLayout) findViewById(R.id.banner_rel);
		adDeleteBtn = (ImageButton) findViewById(R.id.adbaidu_delete);

		mBack.setImageResource(R.drawable.back);
		mHind.setVisibility(View.GONE);
		mSettings.setVisibility(View.GONE);
		mAdd.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.word_study);
		// Arrows for the starting page: with one word or none both hide; on the first page only
		// next shows, on the last only previous. With 5 words starting at index 4, only previous
		// shows.
		if (wordItems != null && wordItems.size() > 0) {
			if (wordItems.size() == 1) {
				mPreBtn.setVisibility(View.INVISIBLE);
				mNextBtn.setVisibility(View.INVISIBLE);
			} else {
				if (currentItem == 0) {
					mPreBtn.setVisibility(View.INVISIBLE);
					mNextBtn.setVisibility(View.VISIBLE);
				} else if (wordItems.size() - 1 == currentItem) {
					mPreBtn.setVisibility(View.VISIBLE);
					mNextBtn.setVisibility(View.INVISIBLE);
				} else {
					mPreBtn.setVisibility(View.VISIBLE);
					mNextBtn.setVisibility(View.VISIBLE);
				}
			}
		} else {
			mPreBtn.setVisibility(View.INVISIBLE);
			mNextBtn.setVisibility(View.INVISIBLE);
		}

		// Until the connection callback sets audioPlayerService and mBound, the play and pause
		// methods do nothing.
		Intent intent = new Intent(this, AudioPlayerService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void initListener() {
		mPreBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mTestBtn.setOnClickListener(this);
		mSettings.setOnClickListener(this);
		adDeleteBtn.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Kept so onPageSelected can start playback only when the pager is settling onto
				// the new page.
				pageStatus = arg0;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// The counter is 1-based: position 2 of 5 words shows "3/5".
				mCurrentTv.setText((position + 1) + "/" + currentAllSize);
				if (wordItems.size() == 1) {
					mPreBtn.setVisibility(View.INVISIBLE);
					mNextBtn.setVisibility(View.INVISIBLE);
				} else {
					if (position == 0) {
						mPreBtn.setVisibility(View.INVISIBLE);
						mNextBtn.setVisibility(View.VISIBLE);
					} else if (wordItems.size() - 1 == position) {
						mPreBtn.setVisibility(View.VISIBLE);
						mNextBtn.setVisibility(View.INVISIBLE);
					} else {
						mPreBtn.setVisibility(View.VISIBLE);
						mNextBtn.setVisibility(View.VISIBLE);
					}
				}
				// stop the page that is being left
				WordShowFragment fragment = (WordShowFragment) mAdapter
						.instantiateItem(mVp, currentItem);
				if (fragment != null) {
					fragment.stopPause();
				}
				// Updated only after the old page is stopped, since the lookup above needs the
				// previous index.
				currentItem = position;
				// Autoplay runs only for selections that arrive while the pager is settling, not
				// for other scroll states.
				if (pageStatus == ViewPager.SCROLL_STATE_SETTLING) {
					WordShowFragment fragment1 = (WordShowFragment) mAdapter
							.instantiateItem(mVp, position);
					fragment1.startPlayTask();
				}
				// A word already known to be added just shows the remove icon; otherwise its
				// status is queried from the database.
				if (!wordItems.get(mVp.getCurrentItem()).isAddStatus()) {
					getNewWordStatus();
				} else {
					mAdd.setImageResource(R.drawable.word_remove);
				}

			}
		});
		mBack.setOnClickListener(this);
	}

	/**
	 * Builds the pager only for a non-empty list; with none, mAdapter stays null and the counter
	 * text is never set.
	 */
	private void initData() {
		if (wordItems != null && wordItems.size() > 0) {
			currentAllSize = wordItems.size();
			mAdapter = new WordShowAdapter(getSupportFragmentManager());
			mAdapter.setList(wordItems);
			mVp.setAdapter(mAdapter);
			// Called after setAdapter so the starting index falls within the adapter's pages.
			mVp.setCurrentItem(currentItem);
			mCurrentTv.setText((currentItem + 1) + "/" + currentAllSize);
			wordCollected = new boolean[wordItems.size()];
		}

	}

	public int getCurrentItem() {
		return currentItem;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.word_show_pre) {
			// The arrows are hidden at the ends, and ViewPager clamps an index outside its range.
			mVp.setCurrentItem(mVp.getCurrentItem() - 1);
		} else if (id == R.id.word_show_next) {
			mVp.setCurrentItem(mVp.getCurrentItem() + 1);
		} else if (id == R.id.topbar_left_hs) {
			finish();
		} else if (id == R.id.word_show_test) {
			// The test needs at least five words; with fewer, a toast is shown instead.
			if (wordItems != null && wordItems.size() > 4) {
				getStatus();
			} else {
				UIUtils.showToast(getBaseContext(), getString(R.string.test_pr), Toast.LENGTH_SHORT);
			}
		} else if (id == R.id.adbaidu_delete) {
			mBannerRel.setVisibility(View.GONE);
		} else if (id == R.id.topbar_right_word) {
			// The flag is the requested change: a word already added is removed (0), otherwise it
			// is added (1). The icon set here is corrected again in onTaskFinished.
			int newFlag = 1;// 0 for removing ,1 for adding
			if (wordItems.get(mVp.getCurrentItem()).isAddStatus()) {
				newFlag = 0;
				mAdd.setImageResource(R.drawable.word_remove);
			} else {
				mAdd.setImageResource(R.drawable.word_add);
			}
			// Only one change task runs at a time; clicks made meanwhile are dropped until
			// onTaskFinished clears the flag.
			if (!theChangeTaskIsRunning) {
				theChangeTaskIsRunning = true;
				// onTaskFinished casts its param to WordItem and compares it with the word on
				// screen.
				changeWordsCollectedTask = new ChangeWordsCollectedTask(
						wordItems.get(mVp.getCurrentItem()), newFlag,
						WordShowActivity.this);
				changeWordsCollectedTask.execute();
			}
		}
	}

	private void getStatus() {
		// Starts a new generation task only when none is running, so repeated taps do not stack
		// runs.
		if (getStatusTask == null
				|| getStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			getStatusTask = new TopicGeneratedTask();
			getStatusTask.setListener(getStatusListener);
			getStatusTask.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks the shown word's status each time the activity returns to the foreground.
		getNewWordStatus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, AudioPlayerService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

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

	@Override
	public void onPause() {
		super.onPause();
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart; mBound is cleared here because onServiceDisconnected is
		// not called for a normal unbind.
		unbindService(conn);
		mBound = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Does nothing before the service connects, so early calls from fragments are dropped.
	 */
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
	 * Opens WordTestActivity only when question generation reports OK; the empty bundle adds no
	 * extras.
	 */
	private TaskListener getStatusListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (TaskResult.OK == result) {
				Bundle bundle = new Bundle();
				startActivity(new Intent(getBaseContext(),
						WordTestActivity.class).putExtras(bundle));
			}
		}

		@Override
		public String getName() {
			return null;
		}
	};

	/**
	 * Looks up in the background whether the word at a fixed index is in the user's new-word list
	 * for WordPracticeActivity.bid, storing the answer on that WordItem.
	 */
	private class GetNewWordStatusTask extends GenericTask {
		/**
		 * Captured at creation so a swipe during the query still updates the word that was asked
		 * about.
		 */
		private int curIndex = 0;

		public GetNewWordStatusTask(int index) {
			this.curIndex = index;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// The database manager is created on the first query and then reused by later ones.
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			boolean result = mDbManager.queryNewWordStatus(MyApplication
					.getInstance().getUid(), wordItems.get(curIndex).getWid(),
					WordPracticeActivity.bid);
			wordItems.get(curIndex).setAddStatus(result);
			return TaskResult.OK;
		}
	}

	/**
	 * Reads the page shown when the task ends, which may not be the queried word if the user
	 * swiped meanwhile.
	 */
	private TaskListener getNewWordListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				if (wordItems.get(mVp.getCurrentItem()).isAddStatus()) {
					mAdd.setImageResource(R.drawable.word_remove);
				} else {
					mAdd.setImageResource(R.drawable.word_add);
				}

			}
		}

		@Override
		public String getName() {
			return null;
		}
	};

	private ChangeWordsCollectedTask changeWordsCollectedTask;
	private boolean theChangeTaskIsRunning = false;

	private void getNewWordStatus() {
		// Only a false add status is rechecked, since a word known to be added needs no query; a
		// new task starts only when none is running.
		if (wordItems != null && wordItems.size() > 0 && !wordItems.get(mVp.getCurrentItem()).isAddStatus()) {
			if (getNewWordStatusTask == null
					|| getNewWordStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
				getNewWordStatusTask = new GetNewWordStatusTask(
						mVp.getCurrentItem());
				getNewWordStatusTask.setListener(getNewWordListener);
				getNewWordStatusTask.execute();
			}
		}
	}

	/**
	 * Last scroll state reported by the pager, one of the ViewPager.SCROLL_STATE_ constants.
	 */
	int pageStatus = 0;

	@Override
	public void onTaskFinished(int taskId, Long resultFlag, Object param) {
		// Clearing the flag lets the next add/remove click start a new task.
		theChangeTaskIsRunning = false;
		changeWordsCollectedTask = null;
		// resultFlag is unboxed here, so it must not be null. The status goes to the changed word,
		// and the icon changes only while that word is shown.
		boolean shown = param == wordItems.get(mVp.getCurrentItem());
		// 0 means removed and 1 means added; any other value changes neither toast, icon nor flag.
		if (resultFlag == 0) {
			UIUtils.showToast(WordShowActivity.this, this.getResources()
					.getString(R.string.remove_new_word), Toast.LENGTH_SHORT);
			if (shown) {
				mAdd.setImageResource(R.drawable.word_add);
			}
			((WordItem) param).setAddStatus(false);
		} else if (resultFlag == 1) {
			UIUtils.showToast(WordShowActivity.this, this.getResources()
					.getString(R.string.add_new_word), Toast.LENGTH_SHORT);
			if (shown) {
				mAdd.setImageResource(R.drawable.word_remove);
			}
			((WordItem) param).setAddStatus(true);
		}
	}

}
