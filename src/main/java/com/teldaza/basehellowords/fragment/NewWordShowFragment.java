/*
 * Shows one word (characters with pinyin, translation, property and a list of example sentences)
 * as a page of NewWordShowActivity, and plays the word's audio and then each sentence's audio in
 * turn. autoPlay posts a delayed message to the handler. The handler picks the next clip with
 * getAudio, and voicePlay looks for the file locally or downloads it. play animates a horn icon
 * and hands the path to the activity's player. Each "ACTION_PLAY_COMPLETE" local broadcast moves
 * currentWordIndex on and schedules the next clip, but only while autoPlay is set and this page is
 * the activity's current one. onPause and stopPause set the index to -2, which stops the chain.
 */
package com.teldaza.basehellowords.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.NewWordShowActivity;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.adapter.WordShowItemAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class NewWordShowFragment extends Fragment {
	private TextView mPyTxt;
	private TextView mTsTxt;
	private TextView mPropertyTxt;
	private ListView mSentenceLv;

	private List<SentenceItem> sentences;
	private WordShowItemAdapter mAdapter;
	private WordItem wordItem;

	private ImageView mHolnView;
	private ImageView mPlayHolnView = null;

	private Handler mHandler;
	private boolean isPause = false;
	/**
	 * -1 means the word's own audio, 0 and above is a sentence index, and -2 marks a stop: it
	 * matches no index passed to downloads, so a late download is not played.
	 */
	private int currentWordIndex = -1;
	private WordTestConstants constants;
	/**
	 * The cpid is appended straight after this prefix, so it has to end with a separator for the
	 * built paths to be valid.
	 */
	private String destination;

	/**
	 * Holds the positions, as strings, of downloads in progress, so that a repeated request for
	 * the same position starts no second download.
	 */
	private List<String> downloadLists;
	private boolean autoPlay = true;

	private int currentItem = 0;

	/**
	 * Default text size in sp. It is multiplied by 1.3 when the "text_size" preference is
	 * non-zero, so 14sp becomes 18.2sp.
	 */
	private float textSize = 0;
	private boolean alterTextSize = false;

	private WordDbManager mDbManager;

	private boolean taskResult;
	private GenericTask getNewWordStatusTask;
	private WordControllerTask mAddWordTask;
	private WordControllerTask mRemoveWordTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		constants = WordTestConstants.getInstance();
		// The arguments must carry "wordItem" and "currentItem", because everything below
		// dereferences wordItem.
		wordItem = (WordItem) getArguments().getSerializable("wordItem");
		currentItem = getArguments().getInt("currentItem");
		textSize = DensityUtil.px2sp(getActivity(), getActivity()
				.getResources().getDimensionPixelSize(R.dimen.default_size));
		if (SharedPreferenceUtils.getInstance(getActivity()).getSharedKeyInt(
				"text_size") != 0) {
			textSize = (float) (textSize * 1.3);
			alterTextSize = true;
		}
		// The handler must exist before onCreateView, because initView may already call
		// autoPlay(0).
		initHandler();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_frament_word_show, null);
		initView(view);
		initData();
		initListener();
		return view;
	}

	private void initView(View view) {
		downloadLists = new ArrayList<String>();
		destination = constants.getCurrentDestination();
		mPyTxt = (TextView) view.findViewById(R.id.word_show_py_txt);
		mTsTxt = (TextView) view.findViewById(R.id.word_show_trs_txt);
		mPropertyTxt = (TextView) view.findViewById(R.id.word_show_property);
		mSentenceLv = (ListView) view.findViewById(R.id.word_show_item_lv);
		mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
		if (alterTextSize) {
			mPyTxt.setTextSize((float) (DensityUtil.px2sp(getActivity(),
					getActivity().getResources().getDimensionPixelSize(
							R.dimen.txt_title_size)) * 1.3));
			mTsTxt.setTextSize(textSize);
			mPropertyTxt.setTextSize(textSize);
		}
		sentences = new ArrayList<SentenceItem>();
		mAdapter = new WordShowItemAdapter(getActivity(),
				wordItem.getChinese(), textSize);
		mAdapter.setList(sentences);
		mAdapter.setmClick(new WordShowItemAdapter.WordShowItemClick() {

			@Override
			public void setCurrentView(ImageView holnView, String audio,
					int currentItem) {
				// A tap on a row's horn clears autoPlay, so the clip plays once and the completion
				// broadcast does not advance the chain.
				autoPlay = false;
				voicePlay(currentItem, holnView, audio);
			}
		});

		mSentenceLv.setAdapter(mAdapter);

		List<SentenceItem> sens = wordItem.getSentence();

		if (sens != null && sens.size() > 0) {
			sentences.addAll(sens);
			mAdapter.notifyDataSetChanged();
		}
		// Only the page the activity is showing starts playback right away, beginning with the
		// word's audio.
		if (currentItem == ((NewWordShowActivity) getActivity())
				.getCurrentItem()) {
			currentWordIndex = -1;
			autoPlay(0);
		}
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 0, sent only by autoPlay, is ignored while paused or when this page is
				// no longer the current one.
				if (msg.what == 0 && !isPause) {
					if (currentItem == ((NewWordShowActivity) getActivity())
							.getCurrentItem()) {
						String audio = getAudio();
						if (audio != null) {
							ImageView img;
							// The word's audio uses the header horn. A sentence whose row is
							// scrolled off screen has no view, so nothing plays and the chain
							// stops there.
							if (currentWordIndex == -1) {
								voicePlay(currentWordIndex, mHolnView, audio);
							} else {
								img = getVoiceImg(currentWordIndex);
								if (img != null) {
									voicePlay(currentWordIndex, img, audio);
								}
							}
						} else {
							// getAudio returns null after the last sentence or after a stop, which
							// ends auto play.
							autoPlay = false;
						}
					}
				}
			};
		};
	}

	/**
	 * Tries destination+cpid/audio first, then destination+temp/cpid/audio. With prefix "D/", cpid
	 * "7" and audio "x.mp3", it checks "D/7/x.mp3" and then "D/temp/7/x.mp3" before downloading.
	 */
	private void voicePlay(int position, ImageView holnView, String audio) {
		setVoiceImg(null);
		mAdapter.setCurrentPlayIndex(-1);
		String cpid = wordItem.getCpid();
		String audioA = destination + cpid + File.separator + audio;
		// An empty audio name leaves the index unchanged and plays nothing.
		if (!StringUtil.isEmpty(audio)) {
			File file = new File(audioA);
			// The index is recorded before the file check so that the download callback can tell
			// whether this item is still the one wanted.
			currentWordIndex = position;
			if (file.exists()) {
				mAdapter.setCurrentPlayIndex(position);
				play(audioA, holnView);
			} else {
				String audioB = destination + "temp" + File.separator + cpid
						+ File.separator + audio;
				file = new File(audioB);
				if (file.exists()) {
					mAdapter.setCurrentPlayIndex(position);
					play(audioB, holnView);
				} else {
					if (!downloadLists.contains(String.valueOf(position))) {
						downloadLists.add(String.valueOf(position));
						downLoadVoice(audio, cpid, position);
					}
				}
			}
		}
	}

	private void downLoadVoice(String audio, String cpid, int position) {
		DownLoadUtils dlU = new DownLoadUtils(audio, destination, cpid,
				position, MyApplication.getInstance().getProductId());
		dlU.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {

			@Override
			public void downLoadSuccess(String path, int index) {
				// The downloaded clip plays only if no other item was chosen while it downloaded.
				if (currentWordIndex == index) {
					File file = new File(path);
					if (file.exists()) {
						setVoiceImg(null);
						ImageView holn;
						if (currentWordIndex == -1) {
							holn = mHolnView;
						} else {
							holn = getVoiceImg(index);
						}
						if (holn != null) {
							play(path, holn);
						}
					}
				}
				// The position is released on success and on failure, so a later request can
				// download it again.
				downloadLists.remove(String.valueOf(index));
			}

			@Override
			public void downLoadFail(int index) {
				downloadLists.remove(String.valueOf(index));
			}
		});
		dlU.excl();
	}

	private void initData() {
		// Joins the characters and the pinyin with "^" into one text.
		mPyTxt.setText(wordItem.getChinese() + "^" + wordItem.getPinyin());
		mTsTxt.setText(wordItem.getTranslation().getChinese());
		mPropertyTxt.setText(wordItem.getProperty());
	}

	private void initListener() {
		mHolnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoPlay = false;
				String audio = wordItem.getAudio();
				voicePlay(-1, mHolnView, audio);
			}
		});
		mSentenceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setVoiceImg(null);
				autoPlay = false;
				// The ListView position is turned into a visible child index inside getVoiceImg.
				ImageView holnView = getVoiceImg(position);
				if (holnView != null) {
					voicePlay(position, holnView,
							sentences.get(position).getAudio());
				}
			}
		});
		// 列表播放完成广播注册
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mReceiver, new IntentFilter("ACTION_PLAY_COMPLETE"));
	}

	/**
	 * A missing extra counts as success. After a success, the next clip is scheduled with a delay
	 * of PAUSE_TIME_MEDIUM.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent.getAction()).equals("ACTION_PLAY_COMPLETE")) {
				boolean result = intent.getBooleanExtra(
						"ACTION_PLAY_COMPLETE", true);
				if (result && !isPause) {
					setVoiceImg(null);
					if (autoPlay
							&& currentItem == ((NewWordShowActivity) getActivity())
									.getCurrentItem()) {
						currentWordIndex++;
						autoPlay(Constants.PAUSE_TIME_MEDIUM);
					}
				}
			}
		}
	};

	/**
	 * 设置播放动画
	 */
	private void setVoiceImg(ImageView voiceView) {
		// Only one horn animates at a time: the previous one is reset to the still horn_2 image,
		// and passing null just stops it.
		if (mPlayHolnView != null) {
			mPlayHolnView.setImageResource(R.drawable.horn_2);
			mPlayHolnView = null;
		}
		if (voiceView != null) {
			mPlayHolnView = voiceView;
			mPlayHolnView.setImageResource(R.drawable.horn_anim_list);
			// The cast depends on horn_anim_list being an animation drawable.
			AnimationDrawable draw = (AnimationDrawable) mPlayHolnView
					.getDrawable();
			draw.start();
		}
	}

	/**
	 * 获取列表项的 holnImg
	 */
	private ImageView getVoiceImg(int index) {
		// Child views exist only for rows on screen. Position 5 with first visible 3 gives child
		// 2, and a row off screen gives null.
		View view = mSentenceLv.getChildAt(index
				- mSentenceLv.getFirstVisiblePosition());
		if (view != null) {
			ImageView holn = (ImageView) view
					.findViewById(R.id.word_holn_img);
			if (holn != null) {
				return holn;
			}
		}
		return null;
	}

	/**
	 * 获取生词状态监听
	 */
	private TaskListener getNewWordListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

		}
	};

	private void getNewWordStatus() {
		// A new status query starts only when none is running, so a finished task is replaced by a
		// new one.
		if (getNewWordStatusTask == null
				|| getNewWordStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			getNewWordStatusTask = new getNewWordTask();
			getNewWordStatusTask.setListener(getNewWordListener);
			// The listener does nothing with the result, because the background work already
			// stores it on wordItem.
			getNewWordStatusTask.execute(new TaskParams[0]);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getNewWordStatus();
		isPause = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// -2 makes getAudio return null and stops pending downloads from playing when they finish.
		currentWordIndex = -2;
		setVoiceImg(null);
		isPause = true;
	}

	public void startPlayTask() {
		// Restarts the chain from the word's own audio with no delay.
		autoPlay = true;
		currentWordIndex = -1;
		autoPlay(0);
	}

	public void stopPause() {
		setVoiceImg(null);
		// Same stop marker as onPause, then the activity's player is paused if the fragment is
		// still attached.
		currentWordIndex = -2;
		NewWordShowActivity act = ((NewWordShowActivity) getActivity());
		if (act != null) {
			act.pausePlayer();
		}
	}

	/**
	 * 延时后播放当前音频
	 */
	private void autoPlay(long time) {
		mHandler.sendEmptyMessageDelayed(0, time);
	}

	/**
	 * 获取当前要播放的音频，跳过空音频
	 */
	private String getAudio() {
		// Skips empty names by bumping the index and recursing. If the word audio and sentence 0
		// are empty and sentence 1 has "b", the index ends at 1 and "b" is returned.
		String audio = wordItem.getAudio();
		if (currentWordIndex == -1) {
			audio = wordItem.getAudio();
			if (StringUtil.isEmpty(audio)) {
				currentWordIndex++;
				return getAudio();
			}
		}

		if (currentWordIndex != -1) {
			if (sentences != null && currentWordIndex >= 0 && sentences.size() > currentWordIndex) {
				audio = sentences.get(currentWordIndex).getAudio();
				if (StringUtil.isEmpty(audio)) {
					currentWordIndex++;
					return getAudio();
				}
			} else {
				// Past the last sentence, or at -2, there is nothing to play.
				audio = null;
			}
		}
		return audio;
	}

	private void play(String addr, ImageView img) {
		// The icon animates first, then the shared player in the activity plays the file.
		setVoiceImg(img);
		((NewWordShowActivity) getActivity()).playAudio(addr);
	}

	private void addWord() {
		// Flag 1 means add. A task starts only while the field is null, and the field is reset
		// only in onCancelled.
		if (mAddWordTask == null) {
			mAddWordTask = new WordControllerTask(1);
			mAddWordTask.execute();
		}
	}

	private void removeWord() {
		if (mRemoveWordTask == null) {
			mRemoveWordTask = new WordControllerTask(0);
			mRemoveWordTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler is dropped, and the completion receiver is unregistered so that broadcasts
		// no longer reach this fragment.
		mHandler = null;
		// 注销播放完成广播
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mReceiver);
		}
	}

	private class getNewWordTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Created lazily and shared with WordControllerTask.
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			// Looks up by user id, word id and the static book id WordPracticeActivity.bid, then
			// stores the status on wordItem from the background thread.
			taskResult = mDbManager.queryNewWordStatus(MyApplication
					.getInstance().getUid(), wordItem.getWid(),
					WordPracticeActivity.bid);
			wordItem.setAddStatus(taskResult);
			return TaskResult.OK;
		}
	}

	private class WordControllerTask extends AsyncTask<Void, Integer, String> {
		private int flag;

		public WordControllerTask(int flag) {
			this.flag = flag;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			// The timestamp is passed in seconds as a string, along with the add or remove flag.
			mDbManager.updateOrInsertNewWord(MyApplication.getInstance()
					.getUid(), wordItem, System.currentTimeMillis() / 1000 + "",
					flag);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Flag 0 is remove, so the field matching this task is cleared.
			if (flag == 0) {
				mRemoveWordTask = null;
			} else {
				mAddWordTask = null;
			}
		}

	}
}
