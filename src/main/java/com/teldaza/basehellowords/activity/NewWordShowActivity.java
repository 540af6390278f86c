/*
 * Shows words one per page in a ViewPager, from a list and start index passed in the intent, and
 * lets the user page through them, play audio, mark words as collected and start a test. Playback
 * goes through a bound AudioPlayerService. The page fragments call playAudio, pausePlayer and
 * releasePlayer, which do nothing until the binding completes. Each page change records the viewed
 * index in showItems, stops the fragment being left and refreshes the collect icon through a
 * background database query. The collect button runs ChangeWordsCollectedTask, whose result
 * returns through onTaskFinished.
 */
package com.teldaza.basehellowords.activity;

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
import com.teldaza.basehellowords.fragment.NewWordShowFragment;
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

import java.util.ArrayList;
import java.util.List;

public class NewWordShowActivity extends BaseFragmentActivity implements View.OnClickListener,DealingTaskResult{

	
	/**
	 * Word list from the intent extra "wordItems". Its order defines the page indexes, and
	 * background tasks write each item's add status back into it.
	 */
	private List<WordItem> wordItems;
	
	private AudioPlayerService audioPlayerService;
	private boolean mBound = false;
	/**
	 * Last command sent to the player: -1 before any, 0 playing, 1 paused, 3 released.
	 */
	private int playerState = -1;
	private WordShowAdapter mAdapter;
	private ViewPager mVp;
	private Button mPreBtn,mNextBtn,mTestBtn;
	private ImageButton mAdd,mHind,mSettings,mBack;
	private TextView mTitle,mCurrentTv;
	private ImageButton adDeleteBtn;
	private RelativeLayout mBannerRel;
	/**
	 * Total page count, shown after the slash in the "n/total" counter.
	 */
	private int currentAllSize = 0;
	/**
	 * Index of the page whose fragment counts as active. onPageSelected reads it to stop that
	 * fragment before overwriting it with the new index.
	 */
	private int currentItem = 0;
	/**
	 * Page indexes the user has seen, stored as strings without duplicates and starting with the
	 * opening index. The test button uses it to pick words.
	 */
	private List<String> showItems;
	private ChangeWordsCollectedTask changeWordsCollectedTask;
	private GenericTask getStatusTask;
	private GenericTask getNewWordStatusTask;
	private WordDbManager mDbManager;
	/**
	 * Set while a ChangeWordsCollectedTask is in flight, so repeated taps on the collect button
	 * start no second task; onTaskFinished clears it.
	 */
	private boolean theChangeTaskIsRunning = false;
	/**
	 * Last ViewPager scroll state, used to decide whether a page selection should autoplay.
	 */
	int pageStatus = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_show);
		initView();
		initListener();
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		getNewWordStatus();
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void initView() {
		// The intent must carry the "wordItems" list and the "currentIndex" int; the list's size
		// fixes the page count.
		wordItems = (List<WordItem>) getIntent().getExtras().getSerializable("wordItems");
		currentItem = getIntent().getExtras().getInt("currentIndex");
		showItems = new ArrayList<String>();
		showItems.add(String.valueOf(currentItem));
		mVp = (ViewPager) findViewById(R.id.word_show_vp);
		mPreBtn = (Button) findViewById(R.id.word_show_pre);
		mNextBtn = (Button) findViewById(R.id.word_show_next);
		mTestBtn = (Button) findViewById(R.id.word_show_test);
		mAdd = (ImageButton) findViewById(R.id.topbar_right_word);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mSettings = (ImageButton) findViewById(R.id.topbar_right_settings);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mCurrentTv = (TextView) findViewById(R.id.word_test_current_txt);
		mBannerRel = (RelativeLayout) findViewById(R.id.banner_rel);
		adDeleteBtn = (ImageButton) findViewById(R.id.adbaidu_delete);
		mBack.setImageResource(R.drawable.back);
		mHind.setVisibility(View.GONE);
		mSettings.setVisibility(View.GONE);
		mAdd.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.new_word_study);
		currentAllSize = wordItems.size();
		// Previous is hidden on the first page and Next on the last, and a single word hides both.
		// For 5 words opened at index 4, only Previous shows.
		if(wordItems.size() != 1){
			if(currentItem == 0){
				mPreBtn.setVisibility(View.INVISIBLE);
				mNextBtn.setVisibility(View.VISIBLE);
			} else if(wordItems.size() - 1 == currentItem) {
				mPreBtn.setVisibility(View.VISIBLE);
				mNextBtn.setVisibility(View.INVISIBLE);
			} else {
				mPreBtn.setVisibility(View.VISIBLE);
				mNextBtn.setVisibility(View.VISIBLE);
			}
		} else {
			mPreBtn.setVisibility(View.INVISIBLE);
			mNextBtn.setVisibility(View.INVISIBLE);
		}
		// Binding is asynchronous: until onServiceConnected sets mBound, the playback methods
		// below do nothing.
		Intent intent = new Intent (this, AudioPlayerService.class );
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
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int arg0) {	
				// Pages are zero-based, so index 2 of 7 displays "3/7".
				mCurrentTv.setText((arg0+1) + "/" + NewWordShowActivity.this.currentAllSize);
				if(!showItems.contains(String.valueOf(arg0))){
					showItems.add(String.valueOf(arg0));
				}
				if(wordItems.size() != 1){
					if(arg0 == 0){
						mPreBtn.setVisibility(View.INVISIBLE);
						mNextBtn.setVisibility(View.VISIBLE);
					} else if(wordItems.size() - 1 == arg0) {
						mPreBtn.setVisibility(View.VISIBLE);
						mNextBtn.setVisibility(View.INVISIBLE);
					} else {
						mPreBtn.setVisibility(View.VISIBLE);
						mNextBtn.setVisibility(View.VISIBLE);
					}
				} else {
					mPreBtn.setVisibility(View.INVISIBLE);
					mNextBtn.setVisibility(View.INVISIBLE);
				}
				// Stops the fragment of the page being left, using the old currentItem before it
				// is overwritten.
				NewWordShowFragment newWordShowFragment = (NewWordShowFragment)mAdapter.instantiateItem(mVp, currentItem);
				newWordShowFragment.stopPause();
				currentItem = arg0;
				// Autoplay on the new page starts only when the last scroll-state change reported
				// SCROLL_STATE_SETTLING.
				if(pageStatus == ViewPager.SCROLL_STATE_SETTLING){
					NewWordShowFragment newWordShowFragment1 = (NewWordShowFragment)mAdapter.instantiateItem(mVp, arg0);
					newWordShowFragment1.startPlayTask();
				}
				// Refreshes the collect icon for the new page; getNewWordStatus explains when the
				// query is skipped.
				getNewWordStatus();
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				pageStatus = arg0;
			}
		});
		mBack.setOnClickListener(this);
	}
	
	/**
	 * Builds the pager from wordItems and opens it at the intent's index. The counter is set here
	 * directly rather than left to onPageSelected.
	 */
	private void initData() {
		mAdapter = new WordShowAdapter(getSupportFragmentManager());
		mAdapter.setList(wordItems);
		mVp.setAdapter(mAdapter);
		mVp.setCurrentItem(currentItem);
		mCurrentTv.setText((currentItem+1) + "/" + currentAllSize);
	}
	
	public int getCurrentItem(){
		return currentItem;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.word_show_pre) {
			mVp.setCurrentItem(mVp.getCurrentItem() - 1);
		} else if (viewId == R.id.word_show_next) {
			mVp.setCurrentItem(mVp.getCurrentItem() + 1);
		} else if (viewId == R.id.topbar_left_hs) {
			finish();
		} else if (viewId == R.id.word_show_test) {
			// Fewer than 5 words shows a toast, and 5 to 10 words tests every word. Above 10, if
			// at least 10 words were viewed, all viewed words are tested; otherwise getShowDItem
			// pads the set to 10. With 20 words and 12 viewed, the test holds those 12.
			int size = wordItems.size();
			if (size >= 5) {
				if (size <= 10) {
					// The chosen words are handed over through WordTestConstants before getStatus
					// starts the task whose success opens NewWordTestActivity.
					WordTestConstants.getInstance().setWordItems(wordItems);
					getStatus();
				} else {
					int showSize = showItems.size();
					if (showSize >= 10) {
						WordTestConstants.getInstance().setWordItems(getShowItem());
						getStatus();
					} else {
						WordTestConstants.getInstance().setWordItems(getShowDItem());
						getStatus();
					}
				}
			} else {
				// 单词数量至少为5才能进行测试
				UIUtils.showToast(getBaseContext(),getString(R.string.test_pr), Toast.LENGTH_SHORT);
			}
		} else if (viewId == R.id.adbaidu_delete) {
			mBannerRel.setVisibility(View.GONE);
		} else if (viewId == R.id.topbar_right_word) {
			// The icon flips at once to the opposite state. The task gets 0 (remove) when the item's
			// add status is true and 1 (collect) otherwise; onTaskFinished sets the item's flag.
			boolean isStatus = wordItems.get(mVp.getCurrentItem()).isAddStatus();
			boolean addStatus = true;
			if (isStatus) {
				addStatus = false;
				mAdd.setImageResource(R.drawable.word_add);
			} else {
				addStatus = true;
				mAdd.setImageResource(R.drawable.word_remove);
			}
			// A tap while a task runs still flips the icon above but starts no new task.
			if (changeWordsCollectedTask == null || !theChangeTaskIsRunning) {
				theChangeTaskIsRunning = true;
				changeWordsCollectedTask = new ChangeWordsCollectedTask(
						wordItems.get(mVp.getCurrentItem()), addStatus ? 1 : 0,
						this);
				changeWordsCollectedTask.execute();
			}
		} 
 }
	
	/**
	 * Returns the viewed words in viewing order, which can be more than 10; each stored string is
	 * parsed back into an index into wordItems.
	 */
	private List<WordItem> getShowItem() {
		List<WordItem> itemList = new ArrayList<WordItem>();
		for(String index : showItems) {
			itemList.add(wordItems.get(Integer.valueOf(index)));
		}
		return itemList;
	}
	
	// Viewed words first, then filled up to 10 with words not yet viewed
	private List<WordItem> getShowDItem() {
		List<WordItem> itemList = new ArrayList<WordItem>();
		itemList.addAll(wordItems);
		List<WordItem> newlist = new ArrayList<WordItem>();
		for(String index : showItems) {
			itemList.remove(wordItems.get(Integer.valueOf(index)));
			newlist.add(wordItems.get(Integer.valueOf(index)));
		}
		// Example: 14 words with 3 viewed leaves 11 unviewed, and the first 7 of those in list
		// order are added, giving 10. Each remove call drops the first element equal to a viewed
		// word.
		List<WordItem> itemList1 = itemList.subList(0, 10-newlist.size());
		newlist.addAll(itemList1);
		return newlist;
	}
	
	/**
	 * A tap while the previous TopicGeneratedTask is still running is ignored, so one run leads to
	 * at most one test screen.
	 */
	private void getStatus() {
		if (getStatusTask == null
				|| getStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			getStatusTask = new TopicGeneratedTask();
			getStatusTask.setListener(getStatusListener);
			getStatusTask.execute();
		}
	}
	

	
	/**
	 * The binder returned by the service must be an AudioPlayerBinder for this cast to succeed.
	 */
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
		Intent intent = new Intent (this, AudioPlayerService.class );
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
	 * Unbinding here pairs with the bind in onStart. mBound is cleared at once because
	 * onServiceDisconnected is not called for a deliberate unbind.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Unbind from the service
		unbindService(conn);
		mBound = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Called by the page fragments. Each playback method does nothing while unbound and otherwise
	 * records the new state in playerState.
	 */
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
	 * On success, opens the test screen with an empty bundle; the words travel through
	 * WordTestConstants, not the intent.
	 */
	private TaskListener getStatusListener =new TaskAdapter() {
		
		@Override
		public String getName() {
			return null;
		}
		@Override
		public void onPostExecute(GenericTask task,TaskResult result) {
			if(TaskResult.OK == result){
				Bundle b = new Bundle();
				startActivity(new Intent(getBaseContext(), NewWordTestActivity.class).putExtras(b));
			}
		}
	};
	
	
	/**
	 * The query index is fixed when the task is built. If a query is still running, this call does
	 * nothing, so a page reached during that query gets no query of its own.
	 */
	private void getNewWordStatus() {
		if (getNewWordStatusTask == null
				|| getNewWordStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			getNewWordStatusTask = new GetNewWordStatusTask(mVp.getCurrentItem());
			getNewWordStatusTask.setListener(getNewWordListener);
			getNewWordStatusTask.execute();
		}
	}
	
	private TaskListener getNewWordListener = new TaskAdapter() {
		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Reads the flag of whichever page is current now, which may differ from the page the
			// task queried.
			if (result == TaskResult.OK) {
				boolean isStatus = wordItems.get(mVp.getCurrentItem())
						.isAddStatus();
				if (isStatus) {
					mAdd.setImageResource(R.drawable.word_remove);
				} else {
					mAdd.setImageResource(R.drawable.word_add);
				}
			}
		}
	};
	
	/**
	 * Background half of the status refresh: queries the database for the word at curIndex with
	 * the user id and WordPracticeActivity.bid, and stores the answer on that WordItem. mDbManager
	 * is created on first use.
	 */
	private class GetNewWordStatusTask extends GenericTask {
		private int curIndex = 0;

		public GetNewWordStatusTask(int curIndex) {
			this.curIndex = curIndex;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			boolean isStatus = mDbManager.queryNewWordStatus(MyApplication
					.getInstance().getUid(), wordItems.get(curIndex).getWid(),
					WordPracticeActivity.bid);
			wordItems.get(curIndex).setAddStatus(isStatus);
			return TaskResult.OK;
		}
	}

	/**
	 * The running flag is always cleared; results other than 0 and 1 change nothing else. On 0 or
	 * 1 the returned WordItem takes the new status, and the icon is redrawn only if the user is
	 * still on that word. setNewWordAlter(true) then flags the change in WordTestConstants.
	 */
	@Override
	public void onTaskFinished(int type, Long taskResult, Object result) {	
		theChangeTaskIsRunning = false;
		changeWordsCollectedTask = null;
		if (taskResult == 0 || taskResult == 1) {
			((WordItem) result).setAddStatus(taskResult == 1);
			if (result == wordItems.get(mVp.getCurrentItem())) {
				mAdd.setImageResource(taskResult == 1 ? R.drawable.word_remove : R.drawable.word_add);
			}
			WordTestConstants.getInstance().setNewWordAlter(true);
		}
	}
}
