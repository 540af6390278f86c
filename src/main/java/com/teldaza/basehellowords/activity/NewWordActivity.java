/*
 * Shows one user's saved new words for the bid passed in the intent as a paged list. Each row can
 * play its audio through a bound AudioPlayerService, be deleted by swiping, or be picked in
 * multi-select mode for review or a test. Background tasks fill the shared tempItems buffer:
 * GetNewWordTask reads a page from the local database and merges server details into it, and
 * SysNewWordTask first reconciles the local book with the server. Their listeners then copy
 * tempItems into wordItems on the UI thread and set it back to null. pageNum, isRefresh and
 * allSize together decide whether a load replaces or appends rows and whether more can be pulled.
 */
package com.teldaza.basehellowords.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.adapter.NewWordAdapter;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.PageData;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.service.AudioPlayerService;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.thread.TopicGeneratedTask;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.UIUtils;
import com.teldaza.basehellowords.view.swipelistview.SwipeMenu;
import com.teldaza.basehellowords.view.swipelistview.SwipeMenuCreator;
import com.teldaza.basehellowords.view.swipelistview.SwipeMenuItem;
import com.teldaza.basehellowords.view.swipelistview.SwipeMenuListView;
import com.teldaza.basehellowords.view.xlistview.IXListViewLoadMore;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 生词本
 */
public class NewWordActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Filled by SysNewWordTask in the background, and read by its listener to choose the failure
	 * message: non-null means the server replied. The listener sets it back to null afterwards.
	 */
	private HashMap<String, String> sysResultMap = null;

	private List<WordItem> wordItems;
	/**
	 * Hand-off buffer between the background tasks and their UI listeners; sysNewWordDb also reads
	 * it as the server's word list.
	 */
	private List<WordItem> tempItems;
	private NewWordAdapter mAdapter;
	private SwipeMenuListView mLV;
	/**
	 * Zero-based page index for queryNewWordByStatus; a refresh resets it to 0 and a failed
	 * load-more steps it back.
	 */
	private int pageNum = 0;
	private int pageSize = 10;
	private CourseService mService;
	private WordDbManager mDbManager;
	private ImageButton mWord;
	private ImageButton mSetting;
	private ImageButton mHind;
	private ImageButton mBack;
	private TextView mTitle;
	private Button mLeftBtn;
	private Button mRightBtn;
	/**
	 * Total row count reported by the last PageData; comparing it with wordItems.size() tells when
	 * every row is shown.
	 */
	private int allSize = 0;
	/**
	 * When true, the next successful load replaces the rows in wordItems instead of appending to
	 * them.
	 */
	private boolean isRefresh = true;
	private GenericTask mSysNewWordTask;
	private GenericTask mGetNewWordTask;
	private WordDbManager mWordDbManager;
	private WordTestConstants constants;
	private GenericTask getStatusTask;
	private boolean mBound = false;
	private String destination;
	private int playerState = -1;
	private AudioPlayerService audioPlayerService;
	private ImageView mHolnView;
	/**
	 * Position whose audio was last requested, or -1; a finished download plays only if this still
	 * matches its index.
	 */
	private int currentPlay = -1;
	/**
	 * Positions, stored as strings, whose audio download is in flight, so each row starts at most
	 * one download at a time.
	 */
	private List<String> downloadLists;
	private String bid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_word);
		initView();
		initMenuCreate();
		initListener();
		// The dialog is given no task here; getNewWordListener calls clearDialog once the first
		// page result arrives.
		mDialog = LoadingDialogUtil.getLoadingDialog(this,
				getString(R.string.xlistview_header_hint_loading), true, false,
				null);
		mDialog.show();
		getNewWord();
	}

	protected void initView() {
		constants = WordTestConstants.getInstance();
		// bid is passed unchanged to the page query, the sync query and the sync request, so every
		// list shown here is limited to it.
		bid = getIntent().getStringExtra("bid");
		// 初始化下载voice
		downloadLists = new ArrayList<String>();
		destination = WordTestConstants.getInstance().getCurrentDestination();
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mLV = (SwipeMenuListView) findViewById(R.id.word_lv);
		mLeftBtn = (Button) findViewById(R.id.bottom_left);
		mRightBtn = (Button) findViewById(R.id.bottom_right);
		mWord.setVisibility(View.VISIBLE);
		mHind.setVisibility(View.INVISIBLE);
		mBack.setVisibility(View.VISIBLE);
		mWord.setImageResource(R.drawable.sync);
		mBack.setImageResource(R.drawable.back);
		mSetting.setImageResource(R.drawable.top_right_newword);
		mSetting.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.new_word);
		wordItems = new ArrayList<WordItem>();
		mAdapter = new NewWordAdapter(this);
		mAdapter.setList(wordItems);
		// Looks first for the stored file, then for the temp copy, then downloads. Example:
		// destination "/d/", cpid "7", audio "a.mp3" gives "/d/7/a.mp3", then "/d/temp/7/a.mp3".
		// Because destination is joined with no separator, it must end with one.
		mAdapter.setPlay(new NewWordAdapter.PlayVoice() {
			@Override
			public void playVoiceItem(int position, ImageView img) {
				// 停止当前播放
				setStatusView(null);
				WordItem item = wordItems.get(position);
				String audio = item.getAudio();
				String cpid = item.getCpid();
				// audio文件不为空,并文件以存下, 直接播放
				String audioA = destination + cpid + File.separator + audio;
				mHolnView = img;
				if (!StringUtil.isEmpty(audio)) {
					File file = new File(audioA);
					// Set before the file checks, so a download that finishes later can tell
					// whether this row is still the one wanted.
					currentPlay = position;
					if (file.exists()) {
						mAdapter.setCurrentPlayIndex(position);
						setStatusView(img);
						audioPlayerService.playAudio(audioA);
					} else {
						// 文件可能在temp下可以播放没下载完和下载失败的
						String audioB = destination + "temp"
								+ File.separator + cpid + File.separator
								+ audio;
						if (new File(audioB).exists()) {
							// 记录正在播放的位置并显示状态
							mAdapter.setCurrentPlayIndex(position);
							setStatusView(img);
							audioPlayerService.playAudio(audioB);
						} else {
							// 先看线程是否存在没和再下载
							if (!downloadLists.contains(String.valueOf(position))) {
								downloadLists.add(String.valueOf(position));
								// 下载音频
								downLoadVoice(audio, item.getCpid(), position);
							}
						}
					}
				}
			}
		});
		mLV.setAdapter(mAdapter);
		// The list starts with pull-load hidden; the first page result decides whether to show it.
		mLV.hidePullLoad();
		mLV.noMoreForShow();
		mLeftBtn.setText(R.string.revise_str);
		mRightBtn.setText(R.string.test_str);
		// 注册receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter("ACTION_PLAY_COMPLETE"));
	}

	/** 下载音频 */
	private void downLoadVoice(String audio, String cpid, final int position) {
		// The position goes into the downloader, so both callbacks report which row they belong
		// to.
		DownLoadUtils dlU = new DownLoadUtils(audio, destination, cpid,
				position, MyApplication.getInstance().getProductId());
		dlU.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {

			@Override
			public void downLoadSuccess(String path, int index) {
				// 完成后播放
				if (currentPlay == index) {
					File file = new File(path);
					if (file.exists()) {
						mAdapter.setCurrentPlayIndex(index);
						setStatusView(mHolnView);
						audioPlayerService.playAudio(path);
					}
				}
				// Removes by value (the Object overload, because a String is passed), not by
				// index, so other entries keep their places.
				downloadLists.remove(String.valueOf(index));
			}

			@Override
			public void downLoadFail(int index) {
				downloadLists.remove(String.valueOf(index));
			}
		});
		dlU.excl();
	}

	/** 设置viewImage状态 */
	private void setStatusView(ImageView img) {
		// A null argument means stop: the held horn icon goes back to its default. Otherwise the
		// animation starts on mHolnView, which callers set before this call.
		if (img == null) {
			if (mHolnView != null) {
				mHolnView.setImageResource(R.drawable.holn_default_drawable);
			}
		} else {
			if (mHolnView != null) {
				mHolnView.setImageResource(R.drawable.horn_anim_list);
				// The cast holds only while horn_anim_list is an animation-list drawable.
				AnimationDrawable draw = (AnimationDrawable) mHolnView
						.getDrawable();
				draw.start();
			}
		}
	}

	/** 回调 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while unbound. A missing extra defaults to true, so it counts
			// as a finished playback and clears the row highlight.
			if (mBound) {
				if (intent.getAction().equals("ACTION_PLAY_COMPLETE")) {
					boolean result = intent.getBooleanExtra(
							"ACTION_PLAY_COMPLETE", true);
					if (result) {
						setStatusView(null);
						mAdapter.setCurrentPlayIndex(-1);
					}
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, AudioPlayerService.class);
		// Binding finishes asynchronously: mBound and audioPlayerService are set only later, in
		// onServiceConnected.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

		// Reloads the first page when the shared flag is set, and clears the flag so the reload
		// runs once per change.
		if (constants.isNewWordAlter()) {
			constants.setNewWordAlter(false);
			pageNum = 0;
			isRefresh = true;
			getNewWord();
		}
	}

	@Override
	protected void onStop() {
		// Resets the horn icon before the service is unbound.
		setStatusView(null);
		super.onStop();
		// 解绑
		// Pairs with the bind in onStart, so each start binds once and each stop unbinds once.
		unbindService(conn);
		mBound = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing currentPlay stops a download that finishes later from starting playback.
		currentPlay = -1;
		// 暂停
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is created with the field, so this check always passes and the unregister
		// pairs with the register in initView.
		if (mReceiver != null) {
			// 注销receiver
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mReceiver);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Only the sync task is cancelled here; page loads and deletes carry on to their
		// listeners.
		if (mSysNewWordTask != null) {
			mSysNewWordTask.cancel(true);
		}
	}

	/**
	 * 创建侧滑删除菜单
	 */
	private void initMenuCreate() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// A single item is added, so the menu handler treats index 0 as delete; its width
				// is 90dp converted to pixels.
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 63,
						0x25)));
				deleteItem.setWidth(DensityUtil.dip2px(getBaseContext(), 90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		mLV.setMenuCreator(creator);
	}

	protected void initListener() {
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one to map a list position to a wordItems index, treating position 0
				// as a row before the data.
				int i = position - 1;
				if (mAdapter.isMuiltSelect()) {
					// Selection is held as string indexes and toggled: tapping position 3 twice
					// adds "2", then removes it.
					ArrayList<String> arr = mAdapter.getmSelect();
					if (arr.contains(String.valueOf(i))) {
						arr.remove(String.valueOf(i));
					} else {
						arr.add(String.valueOf(i));
					}
					mAdapter.notifyDataSetChanged();
				} else {
					goTest(i);
				}
			}
		});

		mLV.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// delete; not taken while the last one is still being written
					if (mRemoveWordTask != null) {
						break;
					}
					// The menu position is used directly as the wordItems index. removeWord
					// persists the deletion, and remove(int) drops the row at once.
					removeWord(wordItems.get(position));
					wordItems.remove(position);
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		});
		mLV.setPullLoadEnable(new IXListViewLoadMore() {

			@Override
			public void onLoadMore() {
				isRefresh = false;
				// The page moves on only when no load is running; a failed load moves it back.
				if (mGetNewWordTask == null || mGetNewWordTask.getStatus() != AsyncTask.Status.RUNNING) {
					pageNum += 1;
				}
				getNewWord();
			}
		});
		mSetting.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mWord.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
	}

	/**
	 * 打开生词浏览
	 * @param position 当前生词索引
	 */
	private void goTest(int position) {
		Bundle bundle = new Bundle();
		// 当前生词索引
		bundle.putInt("currentIndex", position);
		bundle.putSerializable("wordItems", (Serializable) wordItems);
		this.startActivity(new Intent(getBaseContext(), NewWordShowActivity.class).putExtras(bundle));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.topbar_left_hs) {
			finish();
		} else if (id == R.id.bottom_right) {
			// A test needs at least five words. In multi-select, at least five must be selected;
			// otherwise the first ten are used. Example: 12 words gives items 0 to 9, and 7 words
			// gives all 7.
			int itemSize = wordItems.size();
			if (itemSize > 0) {
				if (itemSize >= 5) {
					if (mAdapter.isMuiltSelect()) {
						List<String> seletItems = mAdapter.getmSelect();
						if (seletItems.size() >= 5) {
							List<WordItem> items = new ArrayList<WordItem>();
							for (String index : seletItems) {
								// Stored indexes are parsed back to int, so words keep the order
								// in which they were selected.
								items.add(wordItems.get(Integer.valueOf(index)));
							}
							constants.setWordItems(items);
							getStatus();
							mLV.setCloseSmooth(false);
							mAdapter.setMuiltSelect(false);
							mAdapter.getmSelect().clear();
							mAdapter.notifyDataSetChanged();
						} else {
							UIUtils.showToast(getBaseContext(),
									getString(R.string.test_pr),
									Toast.LENGTH_SHORT);
						}
					} else {
						if(itemSize>10){
							List<WordItem> items = new ArrayList<WordItem>();
							// Copied into a new list because subList is only a view over
							// wordItems.
							items.addAll(wordItems.subList(0, 10));
							constants.setWordItems(items);
							getStatus();	
						}else{
							// Passes wordItems itself, so the shared constants hold the same list
							// this screen changes.
							constants.setWordItems(wordItems);
							getStatus();
						}
					}
				} else {
					UIUtils.showToast(getBaseContext(),
							getString(R.string.test_pr),
							Toast.LENGTH_SHORT);
				}
			} else {
				UIUtils.showToast(getBaseContext(), getString(R.string.test_pr),
						Toast.LENGTH_SHORT);
			}
		} else if (id == R.id.topbar_right_settings) {
			// Toggles multi-select; it can be entered only with a non-empty list. Both paths then
			// stop any playback and clear the highlight.
			if (mAdapter.isMuiltSelect()) {
				mLV.setCloseSmooth(false);
				mAdapter.setMuiltSelect(false);
				mAdapter.getmSelect().clear();
				mAdapter.notifyDataSetChanged();
			} else {
				if (wordItems.size() > 0) {
					mLV.setCloseSmooth(true);
					mAdapter.setMuiltSelect(true);
					mAdapter.getmSelect().clear();
					mAdapter.notifyDataSetChanged();
				}
			}
			setStatusView(null);
			mAdapter.setCurrentPlayIndex(-1);
			currentPlay = -1;
			// 暂停
			if (mBound) {
				audioPlayerService.pauseMediaPlayer();
				playerState = 1;
			}

		} else if (id == R.id.topbar_right_word) {
			// A sync always reloads from the first page and replaces the shown rows.
			pageNum = 0;
			isRefresh = true;
			sysNewWord();
		} else if (id == R.id.bottom_left) {
			if (wordItems.size() > 0) {
				// Review opens NewWordShowActivity with just the selected words, in selection
				// order, starting at index 0.
				if (mAdapter.isMuiltSelect()) {
					List<String> seletItems = mAdapter.getmSelect();
					if (seletItems.size() > 0) {
						List<WordItem> items = new ArrayList<WordItem>();
						for (String index : seletItems) {
							items.add(wordItems.get(Integer.valueOf(index)));
						}
						Bundle bundle = new Bundle();
						bundle.putInt("currentIndex", 0);
						bundle.putSerializable("wordItems", (Serializable) items);
						this.startActivity(new Intent(getBaseContext(),
								NewWordShowActivity.class).putExtras(bundle));
						mLV.setCloseSmooth(false);
						mAdapter.setMuiltSelect(false);
						mAdapter.getmSelect().clear();
						mAdapter.notifyDataSetChanged();
					} else {
						UIUtils.showToast(getBaseContext(),
								getString(R.string.no_data),
								Toast.LENGTH_SHORT);
					}
				} else {
					goTest(0);
				}
			} else {
				UIUtils.showToast(getBaseContext(), getString(R.string.no_data),
						Toast.LENGTH_SHORT);
			}
		}
	}

	/** 服务连接 */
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

	private void getStatus() {
		// At most one topic task runs at a time; a tap while one runs is ignored. The task is
		// handed to the dialog helper together with the dialog.
		if (getStatusTask == null
				|| getStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			getStatusTask = new TopicGeneratedTask();
			getStatusTask.setListener(getStatusListener);
			mDialog = LoadingDialogUtil
					.getLoadingDialog(this,
							getString(R.string.xlistview_header_hint_loading),
							true, false, getStatusTask);
			mDialog.show();
			getStatusTask.execute();
		}
	}

	private TaskListener getStatusListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			clearDialog();
			// The test screen gets an empty bundle; its words were placed in the shared constants
			// before getStatus was called.
			if (TaskResult.OK == result) {
				Bundle bundle = new Bundle();
				NewWordActivity.this
						.startActivity(new Intent(getBaseContext(),
								NewWordTestActivity.class).putExtras(bundle));
			}
		}
	};

	private void getNewWord() {
		// Drops the call while a load is running; onLoadMore leaves pageNum unchanged in that
		// case.
		if (mGetNewWordTask == null
				|| mGetNewWordTask.getStatus() != AsyncTask.Status.RUNNING) {
			mGetNewWordTask = new GetNewWordTask();
			mGetNewWordTask.setListener(getNewWordListener);
			mGetNewWordTask.execute();
		}
	}

	private class GetNewWordTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			if (mWordDbManager == null) {
				mWordDbManager = new WordDbManager();
			}
			String laguage = MyApplication.getInstance().getLanguage();
			// Runs on the background thread. Items from getNoWordItems are sent to the server for
			// details, and the replies are merged into the page items by wid.
			PageData pageData = mWordDbManager.queryNewWordByStatus(
					MyApplication.getInstance().getUid(), laguage, pageNum,
					pageSize, bid);
			if (pageData != null) {
				allSize = pageData.getAllNum();
				List<WordItem> noItems = pageData.getNoWordItems();
				List<WordItem> items = pageData.getWordItems();
				if (noItems != null && noItems.size() > 0) {
					List<WordItem> result = getNewWordDetails(noItems);
					if (result != null) {
						setNewWordDetails(items, result);
						tempItems = new ArrayList<WordItem>();
						tempItems.addAll(items);
						return TaskResult.OK;
					}
					// If the detail request fails, the whole page fails, so a load-more then steps
					// pageNum back.
					return TaskResult.FAILED;
				} else {
					tempItems = new ArrayList<WordItem>();
					tempItems.addAll(items);
					return TaskResult.OK;
				}
			}

			return TaskResult.FAILED;
		}
	}

	private TaskListener getNewWordListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// The clear happens inside the non-empty check, so an OK result with no rows
				// leaves the old rows in place even on refresh.
				if (tempItems != null && tempItems.size() > 0) {
					if(isRefresh){
						wordItems.clear();
					}
					wordItems.addAll(tempItems);
					mAdapter.notifyDataSetChanged();
				}
				mLV.stopLoadMore();
				int size = wordItems.size();
				// Example with pageSize 10 and allSize 23: after pages 0 and 1 there are 20 rows
				// and loading stays on; page 2 brings 23, which equals allSize, so noMoreForShow
				// is called.
				if (size < pageSize) {
					mLV.hidePullLoad();
				} else {
					if (size == allSize) {
						mLV.noMoreForShow();
					}
				}
			} else {
				mLV.stopLoadMore();
				if (!isRefresh) {
					// Undoes the increment made in onLoadMore, so the next pull asks for the same
					// page again.
					pageNum -= 1;
				}
			}
			getWordMap = null;
			tempItems = null;
			clearDialog();
		}
	};

	/**
	 * Matches every page item against every detail item by wid and copies eight fields. Unmatched
	 * page items stay unchanged, and if a wid appears twice in dItems, the last match wins.
	 */
	private void setNewWordDetails(List<WordItem> items, List<WordItem> dItems) {
		int size = items.size();
		int length = dItems.size();

		for (int i = 0; i < size; i++) {
			WordItem item = items.get(i);
			for (int j = 0; j < length; j++) {
				WordItem dItem = dItems.get(j);
				if (item.getWid().equals(dItem.getWid())) {
					item.setChinese(dItem.getChinese());
					item.setPinyin(dItem.getPinyin());
					item.setProperty(dItem.getProperty());
					item.setPicture(dItem.getPicture());
					item.setAudio(dItem.getAudio());
					item.setSentence(dItem.getSentence());
					item.setTranslation(dItem.getTranslation());
					item.setCreated(dItem.getCreated());
				}
			}
		}
	}

	private HashMap<String, String> getWordMap = null;

	/**
	 * Returns null when the reply map is missing, Records is empty, or it parses to an empty list.
	 * A non-empty list is also written through insertNewWordItems before it is returned.
	 */
	private List<WordItem> getNewWordDetails(List<WordItem> items) {
		if (mService == null) {
			mService = new CourseService();
		}
		String laguage = MyApplication.getInstance().getLanguage();
		getWordMap = mService.getWordDetails(items, MyApplication.getInstance()
				.getEmail(), laguage, MyApplication.getInstance()
				.getProductId());
		List<WordItem> list = null;
		if (getWordMap != null) {
			boolean Success = StringUtil.isEmpty(getWordMap.get("Success"));
			if (Success) {
				String record = getWordMap.get("Records");
				if (!StringUtil.isEmpty(record)) {
					Gson gson = new Gson();
					list = gson.fromJson(record.toString(),
							new TypeToken<List<WordItem>>() {
							}.getType());
					if (list != null && list.size() > 0) {
						CourseDbManager mHelpDb = new CourseDbManager();
						mHelpDb.insertNewWordItems(list);
					} else {
						list = null;
					}
				}
			}
		}
		return list;
	}

	private void sysNewWord() {
		// Only one sync runs at a time; the task is handed to the dialog helper so the two are
		// tied together.
		if (mSysNewWordTask == null
				|| mSysNewWordTask.getStatus() != AsyncTask.Status.RUNNING) {
			mSysNewWordTask = new SysNewWordTask();
			mSysNewWordTask.setListener(sysNewWordListener);
			mDialog = LoadingDialogUtil.getLoadingDialog(this,
					getString(R.string.loading_word_sysc), true, false,
					mSysNewWordTask);
			mDialog.show();
			mSysNewWordTask.execute();
		}
	}

	private class SysNewWordTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			if (mWordDbManager == null) {
				mWordDbManager = new WordDbManager();
			}
			if (mService == null) {
				mService = new CourseService();
			}
			// Only local rows whose status is not 1 are sent to the server; the full local list is
			// kept for reconciliation.
			List<WordItem> titems = mWordDbManager.queryNewWordBySys(
					MyApplication.getInstance().getUid(), bid);
			List<WordItem> noTem = new ArrayList<WordItem>();
			if (titems != null && titems.size() > 0) {
				for (WordItem wordItem : titems) {
					if (wordItem.getStatus() != 1) {
						noTem.add(wordItem);
					}
				}
			}
			String laguage = MyApplication.getInstance().getLanguage();
			sysResultMap = mService.syscNewWord(noTem, MyApplication
					.getInstance().getEmail(), laguage, MyApplication
					.getInstance().getProductId(), bid);
			if (sysResultMap == null) {
				return TaskResult.FAILED;
			}
			// Boolean.valueOf yields false for a missing or non-"true" value, which sends the task
			// to the clearing branch.
			boolean Success = Boolean.valueOf(sysResultMap.get("Success"));
			if (Success) {
				String record = sysResultMap.get("Records");
				if (!StringUtil.isEmpty(record)) {
					Gson gson = new Gson();
					// The server list is stored in tempItems because sysNewWordDb reads it from
					// there.
					tempItems = gson.fromJson(record.toString(),
							new TypeToken<List<WordItem>>() {
							}.getType());
					if (tempItems != null && tempItems.size() > 0) {
						// 数据库生词本同步
						sysNewWordDb(titems);
						// lv展示更新后从数据库里拿
						PageData pageData = mWordDbManager.queryNewWordByStatus(
								MyApplication.getInstance().getUid(), laguage,
								pageNum, pageSize, bid);
						// After the database is synced, the page is read again at pageNum, which
						// the sync button has reset to 0.
						if (pageData != null) {
							allSize = pageData.getAllNum();
							List<WordItem> noItems = pageData.getNoWordItems();
							List<WordItem> items = pageData.getWordItems();
							if (noItems != null && noItems.size() > 0) {
								List<WordItem> result = getNewWordDetails(noItems);
								if (result != null) {
									setNewWordDetails(items, result);
									tempItems = new ArrayList<WordItem>();
									tempItems.addAll(items);
									return TaskResult.OK;
								} else {
									return TaskResult.FAILED;
								}
							} else {
								tempItems = new ArrayList<WordItem>();
								tempItems.addAll(items);
								return TaskResult.OK;
							}
						} else {
							return TaskResult.FAILED;
						}
					}
					// Non-empty Records that parse to an empty list count as failure, and the
					// local book is left untouched.
					return TaskResult.FAILED;
				}
			} else {
				// 清空本地生词本
				tempItems = new ArrayList<WordItem>();
				// With tempItems empty, sysNewWordDb deletes every local new word, and the OK
				// result makes the listener clear the rows.
				sysNewWordDb(null);
			}
			return TaskResult.OK;
		}
	}

	private TaskListener sysNewWordListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (TaskResult.OK == result) {
				// Pull-load is turned back on first; the size checks below may then hide it or
				// mark the end.
				mLV.startPullLoad();
				if(isRefresh){
					wordItems.clear();
				}
				if (tempItems != null && tempItems.size() > 0) {
					wordItems.addAll(tempItems);
				}
				mAdapter.notifyDataSetChanged();
				int size = wordItems.size();
				if (size < pageSize) {
					mLV.hidePullLoad();
				} else {
					if (size == allSize) {
						mLV.noMoreForShow();
					}
				}
				clearDialog();
			} else {
				clearDialog();
				String lResultMsg = getString(R.string.error_network_unavailable);
				// A null map means no reply at all, so the network message is kept; any reply that
				// still failed shows no_data.
				if (sysResultMap != null) {
					lResultMsg = getString(R.string.no_data);
				}
				UIUtils.showToast(getBaseContext(), lResultMsg,
						Toast.LENGTH_LONG);
			}
			tempItems = null;
			sysResultMap = null;
		}
	};

	/** 将同步结果写入本地生词数据库 */
	private void sysNewWordDb(List<WordItem> allItems) {
		// An empty server list deletes every local word. With no local rows, each server word is
		// inserted with status 1. Otherwise the lists are reconciled: example with local {A status
		// 0, B} and server {A, D}: A is updated to "1", D is inserted, and B is deleted.
		String uid = MyApplication.getInstance().getUid();
		if (tempItems == null || tempItems.size() == 0) {
			mWordDbManager.deleteAllNewWord(uid);
		} else {
			if (allItems == null || allItems.size() == 0) {
				for (WordItem wordItem : tempItems) {
					wordItem.setStatus(1);
					mWordDbManager.insertOrUpdate(uid, wordItem.getWid(),
							wordItem.getCreated(), wordItem.getCpid());
				}
			} else {
				int size = allItems.size();
				int length = tempItems.size();
				for (int i = 0; i < length; i++) {
					WordItem itemi = tempItems.get(i);
					boolean result = true;
					for (int j = 0; j < size; j++) {
						WordItem itemJ = allItems.get(j);
						if (itemi.getWid().equals(itemJ.getWid())) {
							result = false;
							if (itemJ.getStatus() != 1) {
								itemJ.setStatus(1);
								mWordDbManager.upDataWord(uid, itemJ.getWid(),
										itemi.getCreated(), "1");
							}
							break;
						}
					}
					if (result) {
						mWordDbManager.insertOrUpdate(uid, itemi.getWid(),
								itemi.getCreated(), itemi.getCpid());
						itemi.setStatus(1);
					}
				}

				for (int i = 0; i < size; i++) {
					WordItem itemi = allItems.get(i);
					boolean result = true;
					for (int j = 0; j < length; j++) {
						WordItem itemJ = tempItems.get(j);
						if (itemi.getWid().equals(itemJ.getWid())) {
							result = false;
							break;
						}
					}
					if (result) {
						mWordDbManager.deleteNewWord(uid, itemi.getWid());
					}
				}
				// Cleared only in the reconciliation branch; the caller then sets tempItems again
				// from the page query.
				tempItems = null;
			}
		}
	}

	/** 移除生词 */
	private void removeWord(WordItem item) {
		// A delete is ignored while another is still running, matching the check in the swipe-menu
		// handler.
		if (mRemoveWordTask == null) {
			mRemoveWordTask = new WordControllerTask(item);
			mRemoveWordTask.execute();
		}
	}

	private WordControllerTask mRemoveWordTask;

	private class WordControllerTask extends AsyncTask<Void, Integer, String> {
		private WordItem wordItem;

		public WordControllerTask(WordItem wordItem) {
			this.wordItem = wordItem;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			// Records the change through updateOrInsertNewWord, with the current Unix time in
			// seconds as a string and a final argument of 0.
			mDbManager.updateOrInsertNewWord(MyApplication.getInstance()
					.getUid(), wordItem, System.currentTimeMillis() / 1000 + "", 0);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clearing the field lets the next swipe delete run.
			mRemoveWordTask = null;
			int size = wordItems.size();
			// Checked after the row count drops, so the list is marked complete when the remaining
			// rows equal allSize.
			if (size == allSize) {
				mLV.noMoreForShow();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Also cleared on cancel, so a cancelled delete does not block later ones.
			mRemoveWordTask = null;
		}
	}
}
