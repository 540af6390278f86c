/*
 * Shows a list of words passed in through the launching intent and lets the user play each word's
 * audio, open a word detail screen or start a test. Audio goes through an AudioPlayerService that
 * is bound in onStart and unbound in onStop, and a local "ACTION_PLAY_COMPLETE" broadcast resets
 * the animated horn icon when playback ends. When a row's audio file is missing, it is downloaded;
 * downloadLists and currentPlay decide whether a download starts and whether a finished one still
 * plays. On create, a pool thread writes progress to the database, then mHandler sends a broadcast
 * from the main thread.
 */
package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.adapter.NewWordAdapter;
import com.teldaza.basehellowords.adapter.WordAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.service.AudioPlayerService;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.thread.TopicGeneratedTask;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 学习列表
 *
 */
@SuppressLint("HandlerLeak")
public class WordActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton mWord, mSetting,mHind,mBack;
	private TextView mTitle;
	private ListView mLV;
	private WordAdapter mAdapter;
	private List<WordItem> wordItems;
	private WordTestConstants wordTestConstants;
	private Button mLeftBtn,mRightBtn;
	/**
	 * List positions, stored as strings, whose audio download is still in flight; it stops a
	 * second download of the same row.
	 */
	private List<String> downloadLists;
	/** Bound audio player service. */
    private AudioPlayerService audioPlayerService;
    /** Flag indicating whether we have called bind on the service. */
    private boolean mBound = false;
    //播放器的状态（0：正在播放 1：暂停了 3：播放完毕）
    private int playerState = -1;
    /**
     * Kept so that a second tap cannot start another task while one is still RUNNING.
     */
    private GenericTask getStatusTask;
    /**
     * Row most recently tapped for playback, or -1; a finished download plays only if its index
     * still equals this.
     */
    private int currentPlay = -1;
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word);
		initView();
		initListener();
		initHandler();
		setStatus();
	}

	@Override
	protected void initView() {
		// The launching intent must carry extras with a serializable "wordItems" list and,
		// optionally, "cpidName".
		wordItems = (List<WordItem>) getIntent().getExtras().getSerializable("wordItems");
		wordTestConstants = WordTestConstants.getInstance();
		// Shares the list through the WordTestConstants singleton; finish sets it back to null.
		wordTestConstants.setWordItems(wordItems);
		downloadLists = new ArrayList<String>();
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mLV = (ListView) findViewById(R.id.word_lv);
		mLeftBtn = (Button) findViewById(R.id.bottom_left);
		mRightBtn = (Button) findViewById(R.id.bottom_right);
		String cpidname = getIntent().getExtras().getString("cpidName");
		if(StringUtil.isEmpty(cpidname)){
			// The addition runs before the string concatenation, so checkpoint 2 gives "3", which
			// replaces "_" in the level string.
			mTitle.setText(getString(R.string.level_).replace("_", wordTestConstants.getCurrentCheckPoint() + 1+""));
		}else{
			mTitle.setText(cpidname);
		}
		Constants.CP_POSITION[1] = mTitle.getText().toString();
		// The adapter is created only for a non-empty list, so otherwise mAdapter stays null and
		// setStatusView returns at once.
		if (wordItems != null && wordItems.size() > 0) {
			mAdapter = new WordAdapter(this);
			mAdapter.setList(wordItems);
			mAdapter.setPlay(new NewWordAdapter.PlayVoice() {
				@Override
				public void playVoiceItem(int position, ImageView img) {
					// Resets the horn of the row that was playing before a new row is chosen.
					setStatusView(-1);
					WordItem item = wordItems.get(position);
					String audio = item.getAudio();
					String cpid = item.getCpid();
					// With destination D, cpid c1 and audio a.mp3, this first tries D +
					// "c1/a.mp3", then falls back to D + "temp/c1/a.mp3", and only if both are
					// missing does it download.
					String audioA = wordTestConstants.getCurrentDestination()
							+ cpid + File.separator + audio;
					if (!StringUtil.isEmpty(audio)) {
						File file = new File(audioA);
						// Set before the file checks, so a download started for this row will play
						// on completion unless another row is tapped first.
						currentPlay = position;
						if (file.exists()) {
							mAdapter.setCurrentPlayIndex(position);
							setStatusView(position);
							if(audioPlayerService != null){
								audioPlayerService.playAudio(audioA); // 播放音频
							}
						} else {
							String audioB = wordTestConstants.getCurrentDestination()
									+ "temp" + File.separator + cpid
									+ File.separator + audio;
							File fileb = new File(audioB);
							if (fileb.exists()) {
								mAdapter.setCurrentPlayIndex(position);
								setStatusView(position);
								if(audioPlayerService != null){
									audioPlayerService.playAudio(audioB); // 播放音频
								}
							} else {
								// Skips the download when the same position is already pending.
								if(!downloadLists.contains(String.valueOf(position))){
									downloadLists.add(String.valueOf(position));
									downLoadVoice(audio,item.getCpid(),position);
								}
							}
						}
					}
				}
			});
			mLV.setAdapter(mAdapter);
		}
		mWord.setVisibility(View.GONE);
		mHind.setVisibility(View.GONE);
		mBack.setVisibility(View.VISIBLE);
		mBack.setImageResource(R.drawable.back);
		mSetting.setVisibility(View.INVISIBLE);
		mLeftBtn.setText(R.string.word_p_start_study);
		mRightBtn.setText(R.string.start_test);
		// Registered here and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter("ACTION_PLAY_COMPLETE"));
	}
	
	private void initHandler() {
		// Created on the main thread, so the broadcast goes out from there even though the message
		// comes from the pool thread in setStatus; every message sends action
		// "com.hs.wordParctice" with flag 1.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent = new Intent();
				intent.setAction("com.hs.wordParctice");
				intent.putExtra("flag", 1);
				sendBroadcast(intent);
			}
		};
	}

	/**
	 * Hands the audio name, destination, cpid, row index and product id to DownLoadUtils, and
	 * excl() starts the download with the callbacks below.
	 */
	private void downLoadVoice(String audio, String cpid, int position) {
		DownLoadUtils downLoadUtils = new DownLoadUtils(audio,
				wordTestConstants.getCurrentDestination(), cpid,position,MyApplication.getInstance().getProductId());
		downLoadUtils.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {
			@Override
			public void downLoadSuccess(String path,int index) {
				// Plays the file only while its row is still the last one tapped.
				if(currentPlay == index){
					File file = new File(path);
					if(file.exists()){
						mAdapter.setCurrentPlayIndex(index);
						setStatusView(index);
						audioPlayerService.playAudio(path); // 播放音频
					}
				}
				// Because the argument is a String, this is remove(Object), so the entry is
				// dropped by value and the row can be downloaded again later; it is not removed by
				// list index.
				downloadLists.remove(String.valueOf(index));
			}

			@Override
			public void downLoadFail(int index) {
				downloadLists.remove(String.valueOf(index));
			}
		});
		downLoadUtils.excl();
	}
	
	@Override
	protected void initListener() {
		// Opens the detail screen at the tapped word.
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("currentIndex", position);
				startActivity(new Intent(getBaseContext(),
						WordShowActivity.class).putExtras(bundle));
			}
		});
		mBack.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
	}

	/**
	 * Closes the loading dialog and opens WordTestActivity only when the task reports OK.
	 */
	private TaskListener getStatusListener = new TaskAdapter() {
		@Override
		public String getName() {
			return null;
		}
		
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			clearDialog();
			if (TaskResult.OK == result) {
				Bundle bundle = new Bundle();
				startActivity(new Intent(getBaseContext(), WordTestActivity.class).putExtras(bundle));
			}
		}
	};

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.topbar_left_hs) {
			finish();
		} else if (viewId == R.id.bottom_right) {
			// A test needs more than 4 words, so 4 words shows the test_pr toast and 5 starts the
			// task.
			if (wordItems != null && wordItems.size() > 4) {
				getStatus();
			} else {
				UIUtils.showToast(getBaseContext(),
						getString(R.string.test_pr), Toast.LENGTH_SHORT);
			}
		} else if (viewId == R.id.bottom_left) {
			// Study begins at the first word.
			if(wordItems != null && wordItems.size() > 0){
				Bundle bundle = new Bundle();
				bundle.putInt("currentIndex", 0);
				startActivity(new Intent(getBaseContext(),
						WordShowActivity.class).putExtras(bundle));
			}else{
				UIUtils.showToast(getBaseContext(), getString(R.string.no_data), Toast.LENGTH_SHORT);
			}
		}
	}

	private void getStatus() {
		// An AsyncTask can run only once, so each accepted tap builds a new TopicGeneratedTask.
		// The loading dialog is given the task.
		if (getStatusTask == null
				|| getStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			getStatusTask = new TopicGeneratedTask();
			getStatusTask.setListener(getStatusListener);
			mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.xlistview_header_hint_loading),
					true, false, getStatusTask);
			mDialog.show();
			getStatusTask.execute();
		}
	}
	
	/**
	 * The progress write runs off the main thread and only when WordPracticeActivity.points is
	 * set. The current checkpoint from the singleton picks the cpid.
	 */
	private void setStatus() {
		// 更新学习到多少关的进度
				ThreadPoolUtil.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						if (WordPracticeActivity.points != null) {
							WordDbManager mDbManager = new WordDbManager();
							// 更新大关进度
							mDbManager.insertOrUpdateUserLaterProgress(WordPracticeActivity.bid, WordPracticeActivity.points.get(WordTestConstants.getInstance().getCurrentCheckPoint()).getCpid(),
									MyApplication.getInstance().getUid(), WordPracticeActivity.bcid);
							mHandler.sendEmptyMessage(0);
						}
					}
				});
	}

	
	/**
	 * Resets the horn icon of the playing item (index -1) or animates the horn of the given item.
	 * @param index
	 */
	private void setStatusView(int index){
		// Rows are located by their offset from the first visible one: index 7 with first visible
		// position 5 is child 2. For a row off screen, getChildAt gives null, and that null is
		// passed to getView.
		if(mAdapter == null){
			return;
		}
		if(-1 == index){
			int currentIndex = mAdapter.getCurrentPlayIndex();
			if(-1 != currentIndex){
				View view = mLV.getChildAt(currentIndex - mLV.getFirstVisiblePosition());
				View rView = mAdapter.getView(currentIndex, view, mLV);
				if(rView != null){
					ImageView img = (ImageView) rView.findViewById(R.id.word_holn_img);
					if(img != null){
						img.setImageResource(R.drawable.holn_default_drawable);
					}
				}
			}
		}else{
			View view = mLV.getChildAt(index - mLV.getFirstVisiblePosition());
			View rView = mAdapter.getView(index, view, mLV);
			if(rView != null){
				ImageView img = (ImageView) rView.findViewById(R.id.word_holn_img);
				if(img != null){
					img.setImageResource(R.drawable.horn_anim_list);
					// An animation-list drawable does not animate until start() is called.
					AnimationDrawable draw = (AnimationDrawable) img.getDrawable();
					draw.start();
				}
			}
		}
	}

	/**
	 * Receives the play-complete broadcast from the audio service.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored while unbound; a missing extra counts as true.
			if(mBound && intent.getAction().equals("ACTION_PLAY_COMPLETE")){
				boolean result = intent.getBooleanExtra("ACTION_PLAY_COMPLETE", true);
				if(result){
					setStatusView(-1);
					mAdapter.setCurrentPlayIndex(-1);
				}
			}
		}
	};

	/**
	 * Also drops the shared word list so it does not outlive this screen.
	 */
	@Override
	public void finish() {
		super.finish();
		clearDialog();
		WordTestConstants.getInstance().setWordItems(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 绑定到本地的服务
		Intent intent = new Intent(this, AudioPlayerService.class); 
		// BIND_AUTO_CREATE creates the service if needed. audioPlayerService arrives
		// asynchronously in onServiceConnected, which is why the tap handler null-checks it.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name,IBinder service) {
			// We've bound to AudioPlayerService, cast the IBinder and get
			// the AudioPlayerService instance
			AudioPlayerService.AudioPlayerBinder binder = (AudioPlayerService.AudioPlayerBinder) service;
			audioPlayerService = binder.getService();
			mBound = true;
		}
	};
	
	/**
	 * Each player method acts only while bound and records playerState: 0 playing, 1 paused
	 * (onPause), 3 released.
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

	@Override
	protected void onStop() {
		// Clearing currentPlay stops a download that finishes after this from starting playback.
		// The horn is reset before unbinding.
		this.currentPlay = -1;
		setStatusView(-1);
		super.onStop();
		// Unbind from the service
		unbindService(conn);
		mBound = false;
	}
	
	@Override
	public void onPause() {
		// Playback is paused whenever the screen leaves the foreground, if the service is bound.
		super.onPause();
		// Pause playback
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mReceiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		}
	}
}
