/*
 * Shows one word-test question page and plays its audio. onCreate reads the word, its zero-based
 * position and the total count from the arguments, and reads the shared test state from the
 * WordTestConstants singleton. onCreateView picks a layout by question type, then runs initView,
 * initListener and initData in that order. The answer choices for a position are built once and
 * stored in the singleton, and each click records the choice and calls the host's setCurrentItem.
 * Audio is played by the host activity, and an "ACTION_PLAY_COMPLETE" local broadcast puts the
 * horn icon back to its still image.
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
import com.teldaza.basehellowords.activity.WordTestActivity;
import com.teldaza.basehellowords.adapter.WordTestItemAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.interfac.WordTestInterface;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.view.PinyinView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class WordTestFragment extends Fragment {

	// 当前的条目数
	private int currentItem = -1;
	// 当前条目的内容
	private WordItem wordItem;
	// 部分控件
	private TextView mCurrTv, mFyTxt;
	private PinyinView mPyView;
	private ListView mItemLv;
	// 选项适配器
	private WordTestItemAdapter mAdapter;
	private ImageView mHolnView;
	private TextView mTxt;
	private List<WordItem> questionItems;
	private int currentCategory = 0;
	private WordTestConstants wordTestConstants = null;
	private WordTestInterface wordTestInterface;
	/**
	 * Acts as a flag: 1 while a download started by autoPlay is pending, 0 otherwise. onPause and
	 * stopPause clear it so that a late download does not play.
	 */
	private int currentWordIndex = 0;
	private String destination;
	/**
	 * True between onPause and onResume; while it is set, autoPlay returns at once and finished
	 * playback leaves the icon as it is.
	 */
	private boolean isPause = false;
	/**
	 * Set in initView: the word's audio for type 0, the first sentence's audio for type 2, and
	 * null for type 1, so type 1 never plays audio.
	 */
	private String audioStr = null;
	private int allSize = 0;
	private String cpid;
	/**
	 * Turns on the 1.3x text enlargement in initView.
	 */
	private boolean alterTextSize = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		// Any non-zero stored "text_size" turns the enlargement on, and zero keeps the layout's
		// sizes.
		if (SharedPreferenceUtils.getInstance(getActivity()).getSharedKeyInt("text_size") != 0) {
			alterTextSize = true;
		}
		
		// The arguments must be set, because the word, position and total come only from them.
		wordItem = (WordItem) bundle.getSerializable("wordItem");
		currentItem = bundle.getInt("currentItem");
		allSize = bundle.getInt("allSize");

		wordTestConstants = WordTestConstants.getInstance();
		destination = wordTestConstants.getCurrentDestination();
		cpid = wordTestConstants.getCpid();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement WordTestInterface, or this cast throws
		// ClassCastException.
		wordTestInterface = (WordTestInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentCategory = wordItem.getQuestionType();

		View view = null;

		// Only types 0, 1 and 2 have a layout. initView must run first because the listeners use
		// mItemLv and mHolnView, and initData runs last to fill mItemLv.
		switch (currentCategory) {
		case 0:
			view = inflater.inflate(R.layout.item_frament_word_test_zero,
					container, false);
			break;
		case 1:
			view = inflater.inflate(R.layout.item_frament_word_test_one,
					container, false);
			break;
		case 2:
			view = inflater.inflate(R.layout.item_frament_word_test_two,
					container, false);
			break;

		default:

			break;
		}

		// 初始化控件
		initView(view);

		// 初始化监听
		initListener();

		// 初始化数据
		initData();

		return view;
	}

	/**
	 * 初始化显示控件，当前页有音频时自动播放。
	 */
	@SuppressLint({ "CutPasteId", "DefaultLocale" })
	private void initView(View view) {
		mItemLv = (ListView) view.findViewById(R.id.word_test_item_lv);
		mCurrTv = (TextView) view.findViewById(R.id.word_test_current_txt);
		
		if(alterTextSize) {
			// Converts the dimension to sp and scales it by 1.3; a dimension equal to 16sp becomes
			// 20.8sp.
			mCurrTv.setTextSize((float) (1.3*DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_all_size))));
		}
		
		// The position is zero-based, so index 0 of 10 shows "1/10".
		mCurrTv.setText(currentItem + 1 + "/" + allSize);

		switch (currentCategory) {
		case 0:
			audioStr = wordItem.getAudio();
			mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
			mPyView = (PinyinView) view.findViewById(R.id.word_test_py_txt);
			if(alterTextSize) {
				mPyView.setTextSize((float) (1.3*DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size))));
			}
			// The PinyinView text puts the Chinese before "^" and the pinyin after it.
			mPyView.setText(wordItem.getChinese() + "^" + wordItem.getPinyin());
			break;
		case 1:
			audioStr = null;
			mTxt = (TextView) view.findViewById(R.id.word_test_py_txt);
			if(alterTextSize) {
				mTxt.setTextSize((float) (1.3*DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size))));
			}
			mTxt.setText(wordItem.getTranslation().getChinese());
			break;
		case 2:
			// Type 2 needs at least one sentence, because get(0) is used without a size check.
			audioStr = wordItem.getSentence().get(0).getAudio();
			mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
			mPyView = (PinyinView) view.findViewById(R.id.word_test_py_txt);
			mFyTxt = (TextView) view.findViewById(R.id.word_test_fy_txt);

			if(alterTextSize) {
				mPyView.setTextSize((float) (1.3*DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size))));
				mFyTxt.setTextSize((float) (1.3*DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.default_size))));
			}
			

			SentenceItem sItem = wordItem.getSentence().get(0);

			if (sItem != null) {
				String allText = null;
				String fy = null;
				// When wordShow is 0, only the Chinese row is shown with the word blanked.
				// Otherwise, if the sentence has pinyin, getStr blanks the word in both rows.
				if (WordTestConstants.getInstance().getWordShow() == 0) {
					// String.replace blanks every occurrence of the word in the sentence.
					allText = sItem.getChinese().replace(wordItem.getChinese(),
							"____");
				} else {
					String pinyin = sItem.getPinyin();
					if (!StringUtil.isEmpty(pinyin)) {
						allText = getStr(sItem.getChinese(), sItem.getPinyin(),
								wordItem.getChinese());

					} else {
						allText = sItem.getChinese().replace(
								wordItem.getChinese(), "____");
					}

				}
				mPyView.setText(allText);

				fy = sItem.getTranslate().getChinese();
				mFyTxt.setText(fy);
			}

			break;

		default:

			break;
		}

		// Audio starts only on the page the activity reports as current; other pages wait until
		// startPlayTask is called.
		if (currentItem == ((WordTestActivity) getActivity()).getCurrentItem()) {
			if (!StringUtil.isEmpty(audioStr)) {
				autoPlay();
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private String turnString(String pinyinStr, String turnStr) {
		String s = pinyinStr.toLowerCase();
		return s.startsWith(turnStr) ? s.replace(turnStr, "____") : pinyinStr
				.replace(turnStr, "____");
	}

	/**
	 * Splits both strings on whitespace and pairs the tokens by index, up to the shorter count. A
	 * Chinese token that equals any token of turnStr is blanked in both rows. For example, "我 喜欢
	 * 苹果" with "wo xihuan pingguo" and the word "苹果" gives "我 喜欢 ____^wo xihuan ____".
	 */
	private String getStr(String hz, String py, String turnStr) {
		String allText = null;
		if (StringUtil.isEmpty(py)) {

			allText = hz.replace(turnStr, "____");

		} else {
			String[] pyStrs = py.split("\\s");
			String[] hzStrs = hz.split("\\s");
			StringBuilder hzStr = new StringBuilder();
			StringBuilder pyStr = new StringBuilder();
			int wordsCount = Math.min(pyStrs.length, hzStrs.length);
			String h, p;
			List<String> strs = Arrays.asList(turnStr.split("\\s"));
			for (int i = 0; i < wordsCount; i++) {
				h = hzStrs[i];
				p = pyStrs[i];

				if (strs.contains(h)) {
					h = p = "____";
				}

				hzStr.append(h).append(" ");
				pyStr.append(p).append(" ");
			}

			// Merges two blanks that sit side by side, so a word of two tokens such as "苹 果" shows
			// as a single "____".
			String hzs = hzStr.toString().replace("____ ____", "____");
			String pys = pyStr.toString().replace("____ ____", "____");
			// Drops the trailing space that each append left, then joins the rows with "^".
			allText = hzs.substring(0, hzs.length() - 1) + "^"
					+ pys.substring(0, pys.length() - 1);

		}
		return allText;
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {
		mItemLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the chosen position under this page's index, so initData can restore the
				// selection when the view is rebuilt.
				wordTestConstants.getSelectQuestions().put(currentItem,
						position);
				mAdapter.setSelectItem(position);
				mAdapter.notifyDataSetChanged();

				wordTestInterface.setCurrentItem();

			}
		});

		// Only types 0 and 2 have a horn. A tap pauses the player and clears the download flag,
		// then replays through autoPlay's checks.
		if (mHolnView != null) {
			mHolnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopPause();
					autoPlay();
				}
			});
		}

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mReceiver, new IntentFilter("ACTION_PLAY_COMPLETE"));
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The choices are cached per page, so rebuilding the view keeps the same order.
		questionItems = wordTestConstants.getQuestions().get(
				currentItem);
		
		if (questionItems == null) {
			questionItems = wordTestConstants.getQuestionList(currentItem, 4);
					
			if (questionItems != null && questionItems.size() > 0) {
				// Inserts the correct word at the index that getTestQuestion holds for this page;
				// index 2 puts it third in the list.
				questionItems.add(
						wordTestConstants.getTestQuestion().get(
								currentItem).intValue(), wordItem);

				wordTestConstants.getQuestions().put(currentItem,
						questionItems);
			}
		}

		if (questionItems != null && questionItems.size() > 0) {
			mAdapter = new WordTestItemAdapter(getActivity());
			mAdapter.setCurrentItem(currentItem);
			mAdapter.setCurrentCategory(currentCategory);
			mAdapter.setList(questionItems);
			
			Integer curr = wordTestConstants.getSelectQuestions().get(currentItem);
			if(curr != null){
				mAdapter.setSelectItem(curr);
			}
			mItemLv.setAdapter(mAdapter);
		}
	}

	/**
	 * Returns without playing while paused, when this page is not current, or when there is no
	 * audio. Otherwise it tries the file under destination/cpid, then the temp copy, then a
	 * download.
	 */
	private void autoPlay() {
		if (isPause) {
			return;
		}

		if (currentItem != ((WordTestActivity) getActivity()).getCurrentItem()) {
			return;
		}

		if (StringUtil.isEmpty(audioStr)) {
			return;
		}

		String filePath = destination + cpid + "/" + audioStr;
		File file = new File(filePath);

		if (file.exists()) {
			play(filePath, mHolnView);
		} else {
			String audioB = destination + "temp" + File.separator + cpid
					+ File.separator + audioStr;
			if (new File(audioB).exists()) {
				play(audioB, mHolnView);
			} else {
				// Only one download runs at a time; calls made while the flag is 1 do nothing.
				if (currentWordIndex == 0) {
					currentWordIndex = 1;
					downLoadVoice(audioStr, cpid, 1);
				}
			}
		}

	}

	private void downLoadVoice(String audio, final String cpid, int position) {
		DownLoadUtils dlU = new DownLoadUtils(audio, destination, cpid, position,
				MyApplication.getInstance().getProductId());
		dlU.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {

			@Override
			public void downLoadSuccess(String path, int index) {
				// Plays only if the flag is still 1, meaning no pause or stopPause happened since
				// the download started; success and failure both clear the flag.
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

	/**
	 * Starts the horn animation before asking the host to play the file.
	 */
	private void play(String addr, ImageView img) {
		setVoiceImg(img);
		((WordTestActivity) getActivity()).playAudio(addr);
	}

	/**
	 * Always resets this page's horn to the still image first. A non-null view then gets the
	 * animation, and null only resets the horn.
	 */
	private void setVoiceImg(ImageView voiceView) {
		if (mHolnView != null) {
			mHolnView.setImageResource(R.drawable.horn_2);
		}

		if (voiceView != null) {
			voiceView.setImageResource(R.drawable.horn_anim_list);
			// horn_anim_list must be an animation-list drawable, or this cast fails.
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
		currentWordIndex = 0;
		setVoiceImg(null);
		isPause = true;
	}

	/**
	 * Lets the host start playback once this page becomes current; autoPlay's checks still apply.
	 */
	public void startPlayTask() {
		autoPlay();
	}

	/**
	 * Clears the download flag and the animation, then asks the host to pause if the fragment is
	 * still attached.
	 */
	public void stopPause() {
		currentWordIndex = 0;
		setVoiceImg(null);
		if (getActivity() != null) {
			( (WordTestActivity) getActivity()).pausePlayer();

		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as true, and the icon is reset only while the page is
			// resumed.
			if (intent.getAction().equals("ACTION_PLAY_COMPLETE")) {
				boolean result = intent.getBooleanExtra("ACTION_PLAY_COMPLETE",
						true);
				if (result) {
					if (!isPause) {
						setVoiceImg(null);
					}
				}
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that initListener registered.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mReceiver);
		}
	}
}
