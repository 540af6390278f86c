/*
 * Shows one question of a word test, and the question type in the passed WordItem picks what it
 * shows. Type 0 shows the word with its pinyin and audio, and type 1 shows its translation with no
 * audio. Type 2 shows the word's first example sentence with the word blanked out, plus that
 * sentence's translation and audio. The answer options come from the WordTestConstants question
 * map for this question index. When no list is cached there, a background database task builds
 * one, inserts the correct word at its stored position and caches it. Tapping an option records it
 * in the shared selection map and asks the host to move on. Audio plays through the host
 * NewWordTestActivity, from a local file or after a download, and a local broadcast resets the
 * horn icon when playback completes.
 */
package com.teldaza.basehellowords.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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
import com.teldaza.basehellowords.activity.NewWordTestActivity;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.adapter.WordTestItemAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.interfac.WordTestInterface;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.view.PinyinView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The host activity must be a NewWordTestActivity that implements WordTestInterface, and the
 * arguments must hold wordItem, currentItem and allSize.
 */
@SuppressLint("DefaultLocale")
public class NewWordTestFragment extends Fragment {
	/** 当前题类型 */
	private int currentCategory = 0;
	/** 测试题目数据 */
	private List<WordItem> questionItems;

	private TextView mCurrTv;
	private PinyinView mPyView;
	private TextView mTxt;
	private TextView mFyTxt;
	private ListView mItemLv;

	private ImageView mHolnView;

	private GenericTask getQuestionTask;

	private WordTestItemAdapter mAdapter;
	private WordTestConstants wordTestConstants = null;

	private WordTestInterface wordTestInterface;

	/**
	 * Zero-based index of this question in the test. It keys every shared map in WordTestConstants
	 * and is compared with the activity's current item to decide whether audio may play.
	 */
	private int currentItem = -1;

	private WordItem wordItem;

	private String destination;
	private String cpid;

	/**
	 * Download flag: 0 when idle and 1 while a voice download for this question runs. Resetting it
	 * to 0 makes a download that finishes skip playback.
	 */
	private int currentWordIndex = 0;

	/**
	 * True between onPause and onResume, which blocks autoPlay and keeps the completion broadcast
	 * from touching the horn.
	 */
	private boolean isPause = false;

	/**
	 * Audio file name for this question; it stays null for type 1, which has no sound.
	 */
	private String audioStr = null;

	private int allSize = 0;

	private boolean alterTextSize = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		// Any non-zero saved text_size enlarges the question texts by a factor of 1.3 in initView,
		// so a 20sp dimension becomes 26sp.
		if (SharedPreferenceUtils.getInstance(getActivity()).getSharedKeyInt(
				"text_size") != 0) {
			alterTextSize = true;
		}

		wordItem = (WordItem) bundle.getSerializable("wordItem");
		currentItem = bundle.getInt("currentItem");

		allSize = bundle.getInt("allSize");

		wordTestConstants = WordTestConstants.getInstance();

		destination = wordTestConstants.getCurrentDestination();

		cpid = wordItem.getCpid();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement WordTestInterface, or this cast throws ClassCastException.
		wordTestInterface = (WordTestInterface) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentCategory = wordItem.getQuestionType();
		View view = null;
		switch (currentCategory) {
		case 0:
			view = inflater.inflate(R.layout.item_frament_word_test_zero, null);
			break;
		case 1:
			view = inflater.inflate(R.layout.item_frament_word_test_one, null);
			break;
		case 2:
			view = inflater.inflate(R.layout.item_frament_word_test_two, null);
			break;
		default:
			break;
		}
		// initView must run before initListener because it sets mHolnView. Only the type 0 and
		// type 2 layouts look one up, and the click listener is attached only when it is non-null.
		initView(view);
		initListener();
		initData();

		return view;
	}

	@SuppressLint("CutPasteId")
	private void initView(View view) {
		mItemLv = (ListView) view.findViewById(R.id.word_test_item_lv);
		mCurrTv = (TextView) view.findViewById(R.id.word_test_current_txt); // 第几题
		if(alterTextSize){
			mCurrTv.setTextSize((float) (DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_all_size))*1.3));
		}
		// currentItem is zero-based, so the first of 10 questions reads 1/10.
		mCurrTv.setText((currentItem + 1) + "/" + allSize);
		
		switch (currentCategory) {
		case 0:
			audioStr = wordItem.getAudio();

			mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
			mPyView = (PinyinView) view.findViewById(R.id.word_test_py_txt);
			if(alterTextSize){
				mPyView.setTextSize((float) (DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size))*1.3));
			}
			// The PinyinView text puts a caret between the hanzi part and the pinyin part, the
			// same form getStr builds.
			mPyView.setText(wordItem.getChinese() + "^"
					+ wordItem.getPinyin());

			break;
		case 1:
			audioStr = null;
			mTxt = (TextView) view.findViewById(R.id.word_test_py_txt);
			if(alterTextSize){
				mTxt.setTextSize((float) (DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size))*1.3));
			}
			
			mTxt.setText(wordItem.getTranslation().getChinese());

			break;
		case 2:
			// Type 2 reads the word's first example sentence, so the word needs at least one.
			audioStr = wordItem.getSentence().get(0).getAudio();
			mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
			mPyView = (PinyinView) view.findViewById(R.id.word_test_py_txt);
			mFyTxt = (TextView) view.findViewById(R.id.word_test_fy_txt);
			
			if(alterTextSize){
				mPyView.setTextSize((float) (DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size))*1.3));
				mFyTxt.setTextSize((float) (DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.default_size))*1.3));
			}

			SentenceItem sItem = wordItem.getSentence().get(0);

			if (sItem != null) {
				
				String allText;
				// When wordShow is 0, or the sentence has no pinyin, only the Chinese sentence is
				// shown, with the word replaced by a blank. Otherwise getStr blanks the word in
				// both the hanzi and the pinyin.
				if (WordTestConstants.getInstance().getWordShow() == 0) {
					allText = sItem.getChinese().replace(wordItem.getChinese(),
							"____");
				} else {
					String pinyin = sItem.getPinyin();
					if (!StringUtil.isEmpty(pinyin)) {
						allText = getStr(sItem.getChinese(),
								sItem.getPinyin(), wordItem.getChinese());
					} else {
						allText = sItem.getChinese().replace(wordItem.getChinese(),
								"____");
					}
				}

				mPyView.setText(allText);

				String fy = sItem.getTranslate().getChinese();

				mFyTxt.setText(fy);
			}
			break;
		default:
			break;
		}
		
		// Only the question the activity currently shows plays when its view is created, so
		// fragments created for other positions stay silent.
		if(currentItem == ((NewWordTestActivity)getActivity()).getCurrentItem() && !StringUtil.isEmpty(audioStr))
	        autoPlay();
	}

	@SuppressLint("DefaultLocale")
	private String turnString(String pinyinStr, String turnStr) {
		String s = pinyinStr.toLowerCase();
		return s.startsWith(turnStr) ? s.replace(turnStr, "____") : pinyinStr
				.replace(turnStr, "____");
	}

	// 需要处理中间间隔
	private String getStr(String hz, String py, String turnStr) {
		// The hanzi and pinyin tokens are paired by index, up to the shorter count. Any hanzi
		// token equal to a whitespace-separated token of turnStr is blanked in both lines. For
		// example, 我 喜欢 学习 with wǒ xǐhuan xuéxí and turnStr 喜欢 gives 我 ____ 学习^wǒ ____ xuéxí.
		String allText;
		if (StringUtil.isEmpty(py)) {
			allText = hz.replace(turnStr, "____");
		} else {
			String[] pyStrs = py.split("\\s");
			String[] hzStrs = hz.split("\\s");

			StringBuilder hzStr = new StringBuilder();
			StringBuilder pyStr = new StringBuilder();

			int wordsCount = Math.min(pyStrs.length, hzStrs.length);

			List<String> strs = Arrays.asList(turnStr.split("\\s"));
			
			for (int i = 0; i < wordsCount; i++) {
				String h = hzStrs[i];
				String p = pyStrs[i];
				
				if (strs.contains(h)) {
					h = "____";
					p = "____";
				}
				hzStr.append(h).append(" ");
				pyStr.append(p).append(" ");
			}

			// Two adjacent blanks merge into one, as when the word spans two tokens. The
			// substrings below then drop the trailing space.
			String hzs = hzStr.toString().replace("____ ____", "____");
			String pys = pyStr.toString().replace("____ ____", "____");

			allText = hzs.substring(0, hzs.length() - 1) + "^" + pys.substring(0, pys.length() - 1);
		}
		return allText;
	}

	private void initListener() {

		mItemLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen position is stored for each question, so initData can restore it when
				// this question's view is built again.
				wordTestConstants.getSelectQuestions().put(currentItem,
						position);
				mAdapter.setSelectItem(position);
				mAdapter.notifyDataSetChanged();
				wordTestInterface.setCurrentItem();
			}

		});

		if (mHolnView != null)
			mHolnView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stops any current playback and any pending download before starting this
					// question's audio again.
					stopPause();
					autoPlay();
				}
			});
		
		// Registered each time the view is created and unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("ACTION_PLAY_COMPLETE"));
    }

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_PLAY_COMPLETE")) {
				// A missing extra counts as true. Only a true result while the fragment is resumed
				// returns the horn to its still image.
				boolean result = intent.getBooleanExtra("ACTION_PLAY_COMPLETE", true);
				if(result && !isPause)
					setVoiceImg(null);
			}
		}
	};
	
	// 核对下载回来的声音是否是此题的声音，或者已经切换了题目，已经切换后不播放此题的声音
	private void autoPlay() {
		// Looks for the audio under destination/cpid first, then under destination/temp/cpid. It
		// downloads the file only when neither exists and no download is already running.
		if (!isPause && currentItem == ((NewWordTestActivity)getActivity()).getCurrentItem() && !StringUtil.isEmpty(audioStr)) {
			String filePath = destination + cpid + "/" + audioStr;
			File file = new File(filePath);
			if (file.exists()) {
				play(filePath, mHolnView);

			} else {
				String audioB = destination + "temp" + File.separator + cpid + File.separator + audioStr;
				if (new File(audioB).exists()) {
					play(audioB, mHolnView);
				} else if (currentWordIndex == 0) {// 等0下载完才下载此题
					currentWordIndex = 1;
					downLoadVoice(audioStr, cpid, 1);
				}
			}
		}
	}

	private void downLoadVoice(String audio, String cpid,
			int position) {
		DownLoadUtils dlU = new DownLoadUtils(audio, destination,
				cpid, position, MyApplication.getInstance().getProductId());
		dlU.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {
			@Override
			public void downLoadSuccess(String path, int index) {
				// Plays only if the flag is still 1, meaning neither stopPause nor onPause
				// cancelled it during the download. The flag is cleared either way.
				if (currentWordIndex == 1) {
					File file = new File(path);
					if (file.exists()) {
						play(path, mHolnView);
					}
				}
				currentWordIndex = 0;
			}

			@Override
			public void downLoadFail(int index) {
				currentWordIndex = 0;
			}
		});
		dlU.excl();
	}

	private void play(String addr, ImageView img) {
		setVoiceImg(img);
		((NewWordTestActivity)getActivity()).playAudio(addr);
	}
	
	/**
	 * Resets the horn to its still image, then starts the frame animation on the given view.
	 * Passing null just stops the animation display.
	 */
	private void setVoiceImg(ImageView voiceView){
		if (mHolnView != null)
			mHolnView.setImageResource(R.drawable.horn_2);
		if (voiceView != null) {
			voiceView.setImageResource(R.drawable.horn_anim_list);
			AnimationDrawable draw = (AnimationDrawable) voiceView.getDrawable();
			draw.start();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag keeps a download that finishes while paused from playing.
		currentWordIndex = 0;
		setVoiceImg(null);
		isPause = true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	public void startPlayTask(){
		// Lets the host ask for this question's audio; autoPlay's pause, current-item and audio
		// checks still apply.
		autoPlay();
	}
	
	public void stopPause(){
		currentWordIndex = 0;
		setVoiceImg(null);
		((NewWordTestActivity)getActivity()).pausePlayer();
	}

	private void initData() {
		// A cached list means the options were built before. An empty cached list shows no
		// options, and only a missing one triggers the database query.
		questionItems = wordTestConstants.getQuestions().get(currentItem);
		if (questionItems != null) {
			if (questionItems.size() > 0) {
				mAdapter = new WordTestItemAdapter(getActivity());
				mAdapter.setCurrentItem(currentItem);
				mAdapter.setCurrentCategory(currentCategory);
				mAdapter.setList(questionItems);
				Integer curr = wordTestConstants.getSelectQuestions().get(
						currentItem);
				if (curr != null) {
					mAdapter.setSelectItem(curr);
				}
				mItemLv.setAdapter(mAdapter);
			}
		} else {
			getWordItemQuestion();
		}

	}

	private void getWordItemQuestion() {
		getQuestionTask = new getWordItemQuestionTask();
		getQuestionTask.setListener(getWordQuestionListener);

		getQuestionTask.execute();
	}

	private TaskListener getWordQuestionListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The task may end after the view is gone, so the adapter is built only while the
			// fragment is attached and the list is non-empty.
			if (result == TaskResult.OK && getActivity() != null && questionItems != null
					&& questionItems.size() > 0) {
				mAdapter = new WordTestItemAdapter(getActivity());
				mAdapter.setCurrentItem(currentItem);
				mAdapter.setCurrentCategory(currentCategory);
				mAdapter.setList(questionItems);

				mItemLv.setAdapter(mAdapter);
			}
		}

	};

	private class getWordItemQuestionTask extends GenericTask {
		// The maps of the test that starts the task, taken on the UI thread: leaving the test
		// (setBack) replaces them while the query runs.
		private final HashMap<Integer, Integer> testQuestion = wordTestConstants.getTestQuestion();
		private final HashMap<Integer, List<WordItem>> questions = wordTestConstants.getQuestions();

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			CourseDbManager dbManager = new CourseDbManager();
			String laguage = MyApplication.getInstance().getLanguage();
			// Queries the other options for this word and question type. The result replaces the
			// questionItems field, which onPostExecute reads back.
			questionItems = dbManager.queryQuestionByBid(WordPracticeActivity.bid, laguage, wordItem.getWid(),
					wordItem.getChinese(), wordItem.getTranslation().getChinese(), currentCategory);
			if (questionItems != null) {
				// Inserts the correct word at the answer position stored for this question, then
				// caches the list so later views of this question skip the query.
				questionItems.add(testQuestion.get(currentItem), wordItem);

				questions.put(currentItem,
						questionItems);
			}

			// Returns OK even when the query gives null; the listener then finds questionItems
			// null and shows no options.
			return TaskResult.OK;
		}
	}

}
