/*
 * Shows the outcome of a word test: the accuracy ring, the list of answered words with buttons to
 * add them to or remove them from the new-word book, tap-to-play audio, and buttons to retry or
 * move to the next check point. Retrying runs TopicGeneratedTask and then opens the test screen
 * again. Moving on first runs getLocalWord, which checks the server version and records whether
 * words and audio are already on the device. Its listener then starts getWord and
 * AsyncDownloadTask side by side, and whichever one ends last calls showDetails. Shared state
 * lives in the WordTestConstants singleton and in the static fields of WordPracticeActivity, and
 * audio goes through AudioPlayerService, which is bound only between onStart and onStop.
 */
package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.adapter.AnswerResultListAdapter;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.interfac.NewWordDelOrInsertInteface;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.pojo.CheckPointProgress;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.service.AudioPlayerService;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.thread.TopicGeneratedTask;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.FileUtils;
import com.teldaza.basehellowords.utils.HttpUtils;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;
import com.teldaza.basehellowords.view.RoundProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * 答题结果页面
 *
 */
@SuppressLint("HandlerLeak")
public class AnswerResultActivity extends BaseActivity implements View.OnClickListener {
	
	//听力文件锁
	private List<String> downloadLists;
	//防止滑动时正在播放的position改变，使播放后更新界面，否则可能会出现错误播放音频
	private int currentWordIndex = -1;
	
	/**
	 * Created lazily by whichever background job needs it first: getLocalWord, getWord or the
	 * check point sync.
	 */
	private CourseDbManager mHelpDb;
	private WordDbManager mDbManager;
	/**
	 * Set to "data.zip" only inside getLocalWord, so downloadFile and extractFile depend on that
	 * task having run first.
	 */
	private String fileName;
	//题库返回单词集合
	private List<WordItem> wordItems = null;
	//答题结果
	private List<WordItem> questionWordItems = null;
	private ListView mLv;
	private AnswerResultListAdapter mAdapter;
	//按钮继续练习此关
	private Button mTestRep;
	//按钮进入下一关
	private Button mTestNext;
	//按钮去单词本
	private ImageButton mWord;
	//按钮设置
	private ImageButton mSetting;
	//头部提示信息
	private ImageButton mHind;
	//头部左按钮
	private ImageButton mBack;
	//头部标题
	private TextView mTitle;
	//答题的正确率
	private TextView mProTxt;
	//答题的正确率的绘图
	private RoundProgressBar mPb;
	//下一关的CheckPoint对象
	private CheckPoint nextPoint;
	private CourseService mService;
	/**
	 * Holds the raw server reply from getWord; the handler sets it back to null once it has
	 * handled the reply.
	 */
	private HashMap<String, String> getWordMap = null;

	/**
	 * Built in getLocalWord from the static bcid and bid as "bcid/bid".
	 */
	private String folderd; 
	private String productId;
	private WordTestConstants constants;
	/**
	 * Kept so that a second tap on retry while the task is still RUNNING does not start another
	 * task.
	 */
	private GenericTask getStatusTask;
	  
	/**
	 * Each of these two fields is non-null while its task runs, so at most one add and one remove
	 * run at a time, and taps made meanwhile are dropped.
	 */
	private WordControllerTask mAddWordTask;
	private WordControllerTask mRemoveWordTask;
	private Handler mHandler;
	private ProgressDialog mPDialog;
	private AsyncDownloadTask downloadTask;
	private GenericTask getLocalWordTask;
	 //新单词的点击回调
	private NewWordDelOrInsertInteface mListener = new NewWordDelOrInsertInteface(){
		@Override
		public void deleteOrInsertWord(int flag, int currentItem) {
			// In this callback the same index serves as both the word index and the list position.
			alterView(currentItem, flag == 0?1:0);
			if (flag == 0) {
				removeWord(currentItem,currentItem);
			} else {
				addWord(currentItem,currentItem);
			}
			// Category 1 is the new-word test; this marks the new-word list as changed in the
			// shared constants.
			if (constants.getCurrentCategory() == 1) {
				constants.setNewWordAlter(true);
			}
		}

		@Override
		public void addOrRemoveNewWord(int flag, int wordIndex, int positionInListView) {
			alterView(positionInListView, flag == 0?1:0);
			if (flag == 0) {
				removeWord(wordIndex,positionInListView);
			} else {
				addWord(wordIndex,positionInListView);
			}
			if (constants.getCurrentCategory() == 1) {
				constants.setNewWordAlter(true);
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_result);
		initView();
		initListener();
		initHandler();
		// Progress is synced only after a normal check point test (category 0), and it runs on a
		// pool thread, not on the UI thread.
		if (constants.getCurrentCategory() == 0) {
			sysCheckPointPro();
		}
	}
	
	@Override
	protected void initView() {
		downloadLists=new ArrayList<String>();
		productId = MyApplication.getInstance().getProductId();
		constants = WordTestConstants.getInstance();
		mLv = (ListView)findViewById(R.id.lv_answer_result_groups);
		
		questionWordItems = constants.getQuestionWordItems();
		
		mProTxt = (TextView)findViewById(R.id.answer_result_pro_txt);
		mTestRep = (Button)findViewById(R.id.bottom_left);
		mTestNext = (Button)findViewById(R.id.bottom_right);
		mPb = (RoundProgressBar)findViewById(R.id.word_parctice_gv_progress);
		mWord = (ImageButton)findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton)findViewById(R.id.topbar_right_settings);
		//初始化头部按钮重新设置背景
		mHind = (ImageButton)findViewById(R.id.topbar_left_hind);
		mBack = (ImageButton)findViewById(R.id.topbar_left_hs);
		mTitle = (TextView)findViewById(R.id.topbar_center_txt);
		mWord.setVisibility(View.GONE);
		//去掉提示按钮
		mHind.setVisibility(View.GONE);
		//显示返回按钮
		mBack.setVisibility(View.VISIBLE);
		mBack.setImageResource(R.drawable.back);
		//隐藏 设置按钮
		mSetting.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.test_result_str);
		
		// With an unlocked state (locked 0), the next button is hidden only for isNext 4.
		// Otherwise, 0 and 4 hide it, 1 shows it with a toast, 3 hides it with a toast, and any
		// other value leaves the layout's default visibility.
		int correct = constants.getCorrent();
		int incorrect = constants.getIncorrent();
		int next = constants.getIsNext();
		if (constants.getLocked() == 0) {
			Log.e("eeeeeeeee next","---->"+next);
			if (next != 4) {
				mTestNext.setVisibility(View.VISIBLE);
			} else {
				mTestNext.setVisibility(View.GONE);
			}
		} else {
			if (next == 0 || next == 4) {
				if (next == 4) {
					UIUtils.showToast(getBaseContext(), getString(R.string.last_point_lock), Toast.LENGTH_SHORT);
				}
				mTestNext.setVisibility(View.GONE);
			} else if (next == 1) {
				mTestNext.setVisibility(View.VISIBLE);
				UIUtils.showToast(getBaseContext(), getString(R.string.next_unlock), Toast.LENGTH_SHORT);
			} else if (next == 3) {
				mTestNext.setVisibility(View.GONE);
				UIUtils.showToast(getBaseContext(), getString(R.string.next_noopen), Toast.LENGTH_SHORT);
			} 
		}
		
		// The ratio is rounded half-up to one decimal before it is scaled. For example, 7 correct
		// out of 9 gives 0.777…, which becomes 0.8 and then 80. With no answers the value stays 0
		// and no division by zero happens.
		int pro = 0;
		int allNum = correct + incorrect;
		if (allNum > 0) {
			pro = (int) (new BigDecimal((float)correct / allNum).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() * 100);
		}
		
		mPb.setProgress(pro);
		mProTxt.setText(pro+"%");
		
		// The adapter shares the same questionWordItems list, so WordControllerTask's changes to
		// addStatus show up when rows are rebound.
		mAdapter = new AnswerResultListAdapter(this, questionWordItems);
		mAdapter.setListener(mListener);
		mLv.setAdapter(mAdapter);
		
		setCpPositionDesc();
	}
	
	@Override
	protected void initListener() {
		mTestRep.setOnClickListener(this);
		mTestNext.setOnClickListener(this);
		//设置mLv的条目点击监听
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// tag_one holds the audio file name for each row; header rows carry the marker
				// "HEADER_TEXT" and play nothing.
				String audio= view.getTag(R.id.tag_one).toString();
				if (!"HEADER_TEXT".equals(audio)) {
					// In a new-word test the words may come from several check points, so the
					// row's own cpid in tag_two is used instead of the current one.
					if(constants.getCurrentCategory() == 0){
						voicePlay(position, audio, constants.getCpid());
					}else{
						//为了解决从多个单词本来的听力答案问题
						voicePlay(position, audio, view.getTag(R.id.tag_two).toString());
					}
				}
			}
		});
		mBack.setOnClickListener(this);
	}
	
	//播放听力
	private void voicePlay(int position,String audio,String cpid){
		// Looks for the file in two places: first destination/cpid/audio, then
		// destination/temp/cpid/audio. If neither exists, it downloads the file.
		String audioA=constants.getCurrentDestination()+cpid+File.separator + audio;
		if (!StringUtil.isEmpty(audio)) {
			File file = new File(audioA);
			// Recorded before any download so the download callback can tell whether the user has
			// since tapped a different row.
			currentWordIndex=position;
			//在这里判断源文件
			if(file.exists()){
				playAudio(audioA);
			}else{
				String audioB= constants.getCurrentDestination()+"temp"+File.separator+cpid+File.separator+audio;
				File tempFile= new File(audioB);
				if (tempFile.exists()) {
					playAudio(audioB);	
				}else {
					//执行下载
					if (!downloadLists.contains(String.valueOf(position))) {
						// Positions stored as strings mark downloads already in flight, so tapping
						// the same row again does not start a duplicate download.
						downloadLists.add(String.valueOf(position));
						downLoadVoice(audio, cpid,position);
					}	
				}
			}
		}
	}
	//下载听力
	private void downLoadVoice(String audio,String cpid, int position) {
		DownLoadUtils dlU = new DownLoadUtils(audio,constants.getCurrentDestination(), cpid, position, productId);
		dlU.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult(){
			@Override
			public void downLoadSuccess(String audioUrl, int index) {
				// The file plays only if this row is still the last one tapped; otherwise it is
				// just kept for later.
				if (currentWordIndex == index) {
					File tempFile=new File(audioUrl);
					if(tempFile.exists()){
						playAudio(audioUrl);	
					}
				}
				// Removed on both success and failure, so the row can start a new download on a
				// later tap.
				downloadLists.remove(String.valueOf(index));
			}
			@Override
			public void downLoadFail(int index) {
				downloadLists.remove(String.valueOf(index));
			}
		});
		dlU.excl();
	}
	

	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		switch(view_id){
		case R.id.bottom_left:
			getStatus();
			break;
		case R.id.bottom_right:
			// nextPoint must be set before getLocalWordData, because both the task and its
			// listener read it. It is the entry right after the current index in
			// WordPracticeActivity.points.
			nextPoint = WordPracticeActivity.points.get(constants.getCurrentCheckPoint()+1);
			getLocalWordData();
			break;
		case R.id.topbar_left_hs:
			// Resetting the shared counters before leaving keeps stale scores out of the next
			// test.
			if (constants != null) {
				constants.clearZero();
			}
			finish();
			break;
		default:
			break;
		}
	}

	//获取当前的要访问的数据
	private void getStatus(){
		if (getStatusTask == null || getStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
			// Counters are cleared before new questions are generated, so the next test starts
			// from zero.
			constants.clearZero();
			getStatusTask = new TopicGeneratedTask();
	        getStatusTask.setListener(getStatusListener);
			mDialog = LoadingDialogUtil.getLoadingDialog(this,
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
			// On success the matching test screen opens for the current category, and this page
			// finishes so it leaves the back stack.
			if (TaskResult.OK == result) {
				Bundle bundle = new Bundle();
				if (constants.getCurrentCategory() == 0) {
					startActivity(new Intent(getBaseContext(),WordTestActivity.class).putExtras(bundle));
				} else {
					startActivity(new Intent(getBaseContext(),NewWordTestActivity.class).putExtras(bundle));
				}
				finish();	
			}
		}
	}; 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches end in super.onKeyDown, so the only thing the back key adds is the reset
		// of the shared counters.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (constants != null) {
				constants.clearZero();
			}
			return super.onKeyDown(keyCode, event);
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	// 状态: 0 未就绪, 1 本地已有, 2 已就绪, 3 出错, 4 加载中
	private TaskListener getLocalWordListener = new TaskAdapter() {
			
			@Override
			public String getName() {
				return null;
			}
		@SuppressLint("ShowToast")
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Status codes: 0 missing, 1 found locally, 2 ready, 3 failed, 4 loading. If both are
			// 1, it navigates at once. A 0 becomes 4 and its fetch starts, while a 1 becomes 2.
			// The fetch that finishes later sees the other side at 2 and calls showDetails. For
			// example, local words and missing audio give words 2 and voice 4, and then
			// AsyncDownloadTask.onPostExecute opens the next screen.
			if (TaskResult.OK == result) {
				if (getWordStatus == 1 
						&& getVoiceStatus == 1) {
					clearDialog();
					showDetails();
				} else {
					if (getWordStatus == 0) {
						getWordStatus = 4;
						if (HttpUtils.isNetworkValid(AnswerResultActivity.this)){
							getWord(nextPoint.getCpid());
						} else {
							clearDialog();
							Toast.makeText(getBaseContext(), getString(R.string.error_network_unavailable), Toast.LENGTH_LONG).show();
						}
					} else {
						getWordStatus = 2;
					}

					if (getVoiceStatus == 0) {
						getVoiceStatus = 4;
						if (HttpUtils.isNetworkValid(AnswerResultActivity.this)) {
							downloadTask = new AsyncDownloadTask(folderd);
							clearDialog();
							// The loading dialog is closed here because the download shows its own
							// progress dialog.
							downloadTask.execute();
						} else {
							clearDialog();
							Toast.makeText(getBaseContext(), getString(R.string.error_network_unavailable), Toast.LENGTH_LONG).show();
						}
					} else {
						getVoiceStatus = 2;
					}
				}
				
			} else {
					getWord(nextPoint.getCpid());
			}
		}
	};
	
	/**
	 * Runs off the UI thread. It reconciles the next check point's stored version with the server,
	 * sets the shared destination and cpid, and sets getVoiceStatus and getWordStatus from what is
	 * on disk and in the database.
	 */
	@SuppressWarnings("rawtypes")
	private class getLocalWord extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			String cpid=nextPoint.getCpid();
			String ver=nextPoint.getVersion();
			// The path follows the layout <external storage>/teldaZa/wordpass/bcid/bid/, and each
			// check point gets its own cpid subfolder under it.
			folderd=WordPracticeActivity.bcid+"/"+ WordPracticeActivity.bid;
			String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/teldaZa/wordpass/"
					+ folderd + File.separator;
			// AsyncDownloadTask, voicePlay and the download helpers all read these shared values
			// later.
			constants.setCurrentDestination(destination);
			constants.setCpid(cpid);
			fileName="data.zip";
			if (mHelpDb == null) {
				mHelpDb = new CourseDbManager();
			} 
			if (mService == null) {
				mService = new CourseService();
			}
			MyApplication app = MyApplication.getInstance();
			String version = mService.getCpidVersion(app.getEmail(), app.getProductId(), cpid);
			// An empty server version leaves the local data as it is. An empty local version only
			// stores the server version.
			if (!StringUtil.isEmpty(version)) {
				if (StringUtil.isEmpty(ver)) {
					mHelpDb.updateCheckPointVersion(cpid, version);
					nextPoint.setVersion(version);
				} else {
					// Versions are compared as three dot-separated parts, and both strings need
					// all three for the index lookups. A change in the second part clears the
					// words, a change in the first part clears the word check point data, and a
					// change in the third part deletes the audio folder. For example, going from
					// 1.2.3 to 1.3.3 clears only the words.
					if (!ver.equals(version)) {
						String[] exitVersions = ver.split("\\.");
						String[] newVersion = version.split("\\.");
						
						if (!exitVersions[1].equals(newVersion[1])) {
							mHelpDb.clearWordByCpid(cpid);
						}
						
						if (!exitVersions[0].equals(newVersion[0])) {
							mHelpDb.clearWordCheckPointByCpid(cpid);
						}
						
						if (!exitVersions[2].equals(newVersion[2])) {
							File file = new File(destination + cpid + File.separator);
							if (file.exists()) {
								FileUtils.deleteDir(file);
							}
						}
						
						mHelpDb.updateCheckPointVersion(cpid, version);
						nextPoint.setVersion(version);
					}
				}
			} 
			
			// Audio counts as present only if the cpid folder exists, which is why failed
			// downloads delete that folder.
			File directory = new File(destination + cpid + File.separator);
			if (directory.exists()) {
				getVoiceStatus = 1;
			} else {
				getVoiceStatus = 0;
			}
			
			String laguage=MyApplication.getInstance().getLanguage();
			wordItems = mHelpDb.queryWordByLanguageAndCpid(MyApplication.getInstance().getUid(), 
					cpid, laguage, WordPracticeActivity.bid);
		
			// A null or empty result means the words must be fetched from the server.
			if (wordItems == null || wordItems.size() == 0) {
				getWordStatus = 0;
			} else {
				getWordStatus = 1;
			}
			return TaskResult.OK;
		}
		
	}


	private void getLocalWordData(){
		getLocalWordTask = new getLocalWord();
		getLocalWordTask.setListener(getLocalWordListener);
		// No task is passed to the loading dialog; the listener closes it through clearDialog.
		mDialog = LoadingDialogUtil.getLoadingDialog(this,
				getString(R.string.xlistview_header_hint_loading),
				true, false, null);
		mDialog.show();
		getLocalWordTask.execute();
	}

	/**
	 * These fields are written by the background task and then read and changed on the UI thread
	 * by the listener, the handler and AsyncDownloadTask.onPostExecute.
	 */
	private int getWordStatus = 0;
	private int getVoiceStatus = 0;
	/**
	 * 获取单词数据
	 */
	private void getWord(final String cpid){
		// Runs on a plain thread and reports back only through mHandler: message 1 for a usable
		// reply, 0 for no reply or a non-empty "Success" field.
		new Thread(new Runnable(){
			public void run() {
				String laguage=MyApplication.getInstance().getLanguage();
				getWordMap=mService.getWord(cpid,MyApplication.getInstance().getEmail(), laguage,productId);
				// An empty "Success" field counts as success here, and the same rule is used in
				// the progress sync.
				if (getWordMap != null && StringUtil.isEmpty(getWordMap.get("Success"))) {
					String record = getWordMap.get("Records");
					if(!StringUtil.isEmpty(record)){
						Gson gson = new Gson(); 
						// The parsed list replaces wordItems and is saved for the cpid and the
						// current bid, so the next visit finds it locally.
						wordItems = gson.fromJson(record.toString(), new TypeToken<List<WordItem>>() {  
						}.getType());
						if (wordItems != null && wordItems.size() > 0) {
							//初始化DB管理
							if(mHelpDb == null ){
								mHelpDb = new CourseDbManager();
							}
							//保存好单词的列表
							mHelpDb.insertWordItems(wordItems, cpid, WordPracticeActivity.bid);
						}
						//向主线程通知 获取到了结果
						mHandler.sendEmptyMessage(1);
					}else{
						// An empty Records field still counts as success, so wordItems keeps
						// whatever getLocalWord queried.
						mHandler.sendEmptyMessage(1);
					}
				} else {
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	public void showDetails(){
		// It resets the counters, closes any WordActivity and WordShowActivity still open, and
		// forces category 0, so the next screen starts a fresh check point flow.
		constants.clearZero();
		MyApplication.getInstance().removeAndFinish(WordActivity.class,WordShowActivity.class);
		
		constants.setCurrentCategory(0);
		Bundle bundle = new Bundle();
		// The list is passed by casting, so it must be a Serializable List implementation.
		bundle.putSerializable("wordItems", (Serializable)wordItems);
		bundle.putString("cpidName", nextPoint.getName());
		bundle.putString("bcid", WordPracticeActivity.bcid);
		
		// The index moves forward only here, after both words and audio are ready.
		constants.setCurrentCheckPoint(constants.getCurrentCheckPoint()+1);
		startActivity(new Intent(getBaseContext(),WordActivity.class).putExtras(bundle));
		finish();
	}
	

	// 下载失败的时候，我们就生成错误提示
	public void showErrorMsg(long result) {
		// Callers pass -1 for a failed extraction, and 0 or 1 for other failures, which show the
		// generic download message.
		int resid = R.string.error_download_failed;
		if (result == -1) {
			resid = R.string.error_decompress_failed;
		}
		Toast.makeText(this, getString(resid), Toast.LENGTH_LONG).show();
	}

	// 在这个类中Integer是表示进度的类型，参数Long是下载结果的类型
	public class AsyncDownloadTask extends AsyncTask<Void, Integer, Long> {
		/**
		 * Set to false when the dialog is cancelled. It stops the copy loop and skips extraction.
		 */
		private boolean notCanceled = true;

		/**
		 * The constructor builds the shared progress dialog. Its maximum starts at 1 and is
		 * changed to kilobytes once the content length is known.
		 */
		public AsyncDownloadTask(String _folder) {
			mPDialog = new ProgressDialog(AnswerResultActivity.this);
			mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPDialog.setProgress(0);
			mPDialog.setMax(1);
			mPDialog.setCanceledOnTouchOutside(false);
			// The back key is swallowed, so the dialog's cancel button is the only way to stop the
			// download.
			mPDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			mPDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mPDialog.cancel();
						}
					});
			// set listener to handle cancellation
			mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Cancelling marks the audio as failed, interrupts the background work and ends
				// the copy loop on its next check.
				public void onCancel(DialogInterface dialog) {
					getVoiceStatus = 3;
					cancel(true);
					notCanceled = false;
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// Any earlier folder is removed first, so a half-finished earlier run cannot look like
			// ready audio.
			deleteFile();
			if (mPDialog != null) {
				mPDialog.show();
				// 不能再TextView中设置style="?android:attr/progressBarStyleHorizontal",否者这里不起作用
				setNumberFormat();
			}
		}

		private void deleteFile() {
			File file = new File(constants.getCurrentDestination()
					+ constants.getCpid() + File.separator);
			if (file.exists()) {
				FileUtils.deleteDir(file);
			}
		}

		@Override
		protected Long doInBackground(Void... params) {
			Long resultValue;
			// Result codes: 1 means it was cancelled before it began, 0 means there was no URL or
			// no bytes, -1 means extraction failed, and any other positive value is the number of
			// bytes copied.
			if (isCancelled()) {
				resultValue = 1L;
			} else {
				if (mService == null) {
					mService = new CourseService();
				}
				String laguage=MyApplication.getInstance().getLanguage();
				// Builds the server-side path data/<bid>/<cpid>.zip and then asks the service to
				// resolve it to a real URL.
				String data = "data/"+WordPracticeActivity.bid+"/"+nextPoint.getCpid()+".zip";
				String realUrl = mService.getRealDownloadUrl(MyApplication.getInstance().getEmail(), laguage,productId,data);
				if (realUrl == null) {
					resultValue = 0L;
				} else {
					long totalSize = downloadFile(realUrl);
					// If the copy was cancelled partway, the partial size is returned without
					// extracting.
					if (totalSize == 0) {
						resultValue = totalSize;
					} else {
						if (notCanceled) {
							resultValue = !extractFile() ? -1L
									: totalSize;
						} else {
							resultValue = totalSize;
						}
					}
				}
			}
			return resultValue;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (mPDialog != null && mPDialog.isShowing()) {
				mPDialog.dismiss();
				mPDialog = null;
			}
			// On failure the folder is deleted, so the next visit sees the audio as missing again.
			if (result <= 0) {
				getVoiceStatus = 3;
				deleteFile();
				showErrorMsg(result);
			} else {
				if (isCancelled()) {
					getVoiceStatus = 3;
					deleteFile();
				} else {
					getVoiceStatus = 2;
					// Words still loading (4) leave the navigation to the handler. Words ready (2)
					// navigate, and any other state shows an error.
					if (getWordStatus != 4) {
						if (getWordStatus == 2) {
							showDetails();
						} else {
							showErrorMsg(1);
						}
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			deleteFile();
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mPDialog != null) {
				// Two values come from the first publishProgress, carrying a length, and one value
				// is a running kilobyte count.
				if (values.length > 1) {
					// 多加一个参数是-1时表示文件的长度未知
					if (values[1] == -1) {
						mPDialog.setIndeterminate(true);
					}
				} else {
					mPDialog.setProgress(values[0]);
				}
			}
		}

		/**
		 * 从urlStr获取文件
		 */
		private long downloadFile(String urlStr) {
			// Returns 0 for an unknown length or an IOException caught before the copy returns,
			// and callers treat 0 as a failed download.
			int bytesCopied = 0;
			File folder = new File(constants.getCurrentDestination()
					+ constants.getCpid() + File.separator);
			try {
				URL mUrl = new URL(urlStr);
				URLConnection connection = mUrl.openConnection();
				// A content length of -1 means the server gave no size, and that is treated as a
				// failure.
				int length = connection.getContentLength();
				if (length == -1) {
					return bytesCopied;
				}
				if (!folder.exists()) {
					folder.mkdirs();
				}
				if (mPDialog != null) {
					// The maximum is counted in kilobytes to match copy's progress. For example,
					// 5,242,880 bytes gives 5120.
					mPDialog.setMax(length / 1024);
				}
				
				// Opened before the file, so a failed request leaves no stream open.
				InputStream iStream = connection.getInputStream();
				// The zip is written inside the cpid folder that the archive is extracted into.
				OutputStream oStream = new FileOutputStream(constants.getCurrentDestination() + constants.getCpid() + File.separator + fileName);
				publishProgress(0, length);
				bytesCopied = copy(iStream, oStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
				return bytesCopied;
			}

		/**
		 * 解压文件
		 */
		private boolean extractFile() {
			String zipFileName = constants.getCurrentDestination() + constants.getCpid() + File.separator + fileName;
			String destPath = constants.getCurrentDestination() + constants.getCpid() + File.separator;
			try {
				ZipFile zipFile = new ZipFile(zipFileName);
				// Every entry is checked before anything is written, so no file is extracted
				// unless all of them land inside the cpid folder.
				if (!entriesInsideFolder(zipFile, destPath)) {
					throw new ZipException("zip entry outside destination folder");
				}
				zipFile.extractAll(destPath);
			} catch (ZipException e) {
				e.printStackTrace();
				// 删除文件
				new File(constants.getCurrentDestination() + constants.getCpid()
						+ File.separator).delete();
				return false;
			} finally {
				// The downloaded zip is deleted whether extraction succeeds or fails.
				new File(zipFileName).delete();
			}
			return true;
			}

		/**
		 * Each entry name is resolved against the destination and compared by canonical path. An
		 * entry such as "../x" resolves outside the folder and returns false. Any IOException also
		 * returns false.
		 */
		private boolean entriesInsideFolder(ZipFile zipFile, String destPath) throws ZipException {
			try {
				String base = new File(destPath).getCanonicalPath();
				// The trailing separator stops a sibling folder from matching, so "/a/b12/x" does
				// not pass a base of "/a/b1".
				String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
				for (Object header : zipFile.getFileHeaders()) {
					String name = ((FileHeader) header).getFileName();
					String target = new File(destPath, name).getCanonicalPath();
					if (!target.equals(base) && !target.startsWith(basePrefix)) {
						return false;
					}
				}
			} catch (IOException e) {
				return false;
			}
			return true;
		}
		
		private int copy(InputStream input, OutputStream output)
				throws IOException {
			// It copies in 8 KB blocks and publishes the total in whole kilobytes after each
			// block. The byte count is an int, so its range limits how large a file can be
			// counted.
			byte[] buffer = new byte[8 * 1024];
			BufferedInputStream in = new BufferedInputStream(input, 8 * 1024);
			BufferedOutputStream out = new BufferedOutputStream(output,
					8 * 1024);
			int count = 0, n = 0;
			try {
				// The cancel flag is checked before each read, so a cancellation stops after at
				// most one more block.
				while (notCanceled && (n = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, n);
					count += n;
					publishProgress(count / 1024);
				}
				out.flush();
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return count;
		}
		
		@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
		private void setNumberFormat() {
			// setProgressNumberFormat exists only from API 11, hence the version check.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				//在小于API11的版本上不支持，所以调用这个函数时，得做好版本检查
				mPDialog.setProgressNumberFormat("%1d kb/%2d kb");
			}
		}
	
		
	}
	
	
	/**
	 * Writes one new-word change to the database off the UI thread, then updates the row icon, the
	 * item's addStatus and a toast on the UI thread.
	 */
	@SuppressWarnings("rawtypes")
	private class WordControllerTask extends AsyncTask<Void, Integer, String> {
		private int flag; //flag: 1 insert new word, 0 delete new Word
		private int currentItem;
		private int position;
		
		public WordControllerTask(int flag, int currentItem,int position) {
			this.currentItem = currentItem;
			this.flag = flag;
			this.position = position;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			if (mDbManager == null) {
				mDbManager = new WordDbManager();
			}
			// The time is stored in seconds; flag 1 inserts the word and flag 0 removes it.
			mDbManager.updateOrInsertNewWord(MyApplication.getInstance().getUid(), 
					questionWordItems.get(currentItem), "" + System.currentTimeMillis() / 1000, flag);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clearing the task field here lets the next add or remove tap start a new task.
			alterView(position, flag);
			if (flag == 0) {
				questionWordItems.get(currentItem).setAddStatus(false);
				mRemoveWordTask = null;
				UIUtils.showToast(getBaseContext(), getString(R.string.remove_new_word), Toast.LENGTH_SHORT);
			} else {
				questionWordItems.get(currentItem).setAddStatus(true);
				mAddWordTask = null;
				UIUtils.showToast(getBaseContext(), getString(R.string.add_new_word), Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// If cancelled, the field is still cleared, so later taps are not blocked.
			if (flag == 0) {
				mRemoveWordTask = null;
			} else {
				mAddWordTask = null;
			}
		}
	}
	
	private void addWord(int wordIndex,int position) {
		// A tap made while an add is already running is ignored.
		if (mAddWordTask == null) {
			mAddWordTask = new WordControllerTask(1, wordIndex ,position);
			mAddWordTask.execute();
		}
	}
	
	private void removeWord(int wordIndex,int position) {
		// A tap made while a remove is already running is ignored.
		if (mRemoveWordTask == null) {
			mRemoveWordTask = new WordControllerTask(0, wordIndex ,position);
			mRemoveWordTask.execute();
		}
	}
	
	private void alterView(int currentItem,int flag){
		// List positions are turned into visible child indexes. For example, position 12 with
		// first visible 10 gives child 2. A scrolled-off row is null, and only the model is
		// updated.
		View view = mLv.getChildAt(currentItem - mLv.getFirstVisiblePosition());
		if (view != null) {
			ImageView mAdd = (ImageView)view.findViewById(R.id.course_select_item_point);
			//add
			if(flag==0){
				mAdd.setImageResource(R.drawable.word_add_blue);
			}else {
				//delete
				mAdd.setImageResource(R.drawable.word_remove_blue);
			}
		}
	}
	/**
	 * The service instance is valid only while mBound is true; each play, pause and release call
	 * checks mBound first.
	 */
	private AudioPlayerService audioPlayerService;
	private boolean mBound = false;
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
	protected void onStart() {
		super.onStart();
		// Bind to LocalService
		Intent intent = new Intent(this, AudioPlayerService.class);
		// The binding is undone in onStop, so playback works only while the screen is started.
		// Taps made before the connection arrives play nothing.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	// 播放状态: 0 播放, 1 暂停, 3 停止
	private int playerState = -1;
	//播放操作
	public void playAudio(String fileName){
		// Player state values: -1 means nothing has played yet, 0 playing, 1 paused, 3 released.
		if (mBound) { 
			audioPlayerService.playAudio(fileName);
			playerState = 0;
		}
	}
	
	public void playAudio(String fileName, Long delay){
		if (mBound) {
				audioPlayerService.playAudio(fileName, delay);
				playerState = 0;
		}
	}
	
	//释放操作
	public void releasePlayer(){
		if (mBound) {
			audioPlayerService.releaseMediaPlayer();
			playerState = 3;
		}
		
	}
	
	//返回当前音频状态操作
	public int getPlayeStatus(){
		return playerState;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// mBound is reset by hand because onServiceDisconnected is not called on an ordinary
		// unbind.
		unbindService(conn);
		mBound = false;
	}
	
	//触发pause状态
	@Override
	public void onPause() {
		super.onPause();
		// Playback is paused when the screen loses focus, but the binding stays in place until
		// onStop.
		if (mBound) {
			audioPlayerService.pauseMediaPlayer();
			playerState = 1;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initHandler(){
		// Created in onCreate on the UI thread, so messages from the getWord thread are handled on
		// the UI thread. It must exist before getWord can run.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					clearDialog();
					getWordStatus = 2;
					// Audio still loading (4) leaves the navigation to AsyncDownloadTask. Audio
					// ready (2) navigates, and anything else shows an error.
					if (getVoiceStatus != 4) {
						if (getVoiceStatus == 2) {
							if (mPDialog != null) {
								mPDialog.dismiss();
							}
							showDetails();
						} else {
							showErrorMsg(1);
						}
					}
					getWordMap = null;
					break;
				case 0:
					clearDialog();
					// Failed words show an error only if the download has already finished.
					// Otherwise the download's own handler shows the error when it finishes.
					getWordStatus = 3;
					if (getVoiceStatus != 4) {
						showErrorMsg(1);
					}
					getWordMap = null;
					break;
				default:
					break;
				}
			}
		};
	}

	private void setCpPositionDesc(){
		// The text reads "first-second label", and the blue colour covers only the "first-second"
		// part.
		TextView cpPositionText = (TextView)findViewById(R.id.cp_position_desc);
		ForegroundColorSpan blueText = new ForegroundColorSpan(getResources().getColor(R.color.main_blue));
		// No check point's word list was opened in this run (e.g. a new-word test): no level to show.
		if (Constants.CP_POSITION[0] == null) {
			return;
		}
		StringBuffer text = new StringBuffer(Constants.CP_POSITION[0]);
		text.append("-").append(Constants.CP_POSITION[1]);
		// The span length is taken before the label is appended. For example, {"3","5"} gives
		// "3-5", so the first 3 characters are blue.
		int length = text.length();
		text.append(" ").append(getString(R.string.cp_position_text));
		SpannableStringBuilder builder = new SpannableStringBuilder(text.toString());
		//ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
		builder.setSpan(blueText, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		cpPositionText.setText(builder);
	}

	/**
	 * Uploads only local progress rows marked as changed (isChange 1), or null if there are none.
	 * On success it clears the change flags and merges in server rows whose progress is higher or
	 * whose cpid is missing locally.
	 */
	private void sysCheckPointPro(){
		//这里是要同步单词关卡进度
		ThreadPoolUtil.getInstance().execute(new Runnable() {
		@Override
		public void run() {
			if (mHelpDb == null) {
				mHelpDb = new CourseDbManager();
			}
			String bid = WordPracticeActivity.bid;
			List<CheckPointProgress> pros = new ArrayList<CheckPointProgress>();
			List<CheckPointProgress> pointPros = mHelpDb.queryCheckPointProgress(MyApplication.getInstance().getUid(), String.valueOf(bid));
			if (pointPros != null && pointPros.size() > 0) {
				// 只上传有改动的关卡进度
				for (CheckPointProgress checkPoint : pointPros) {
					if (checkPoint.getIsChange() == 1) {
						pros.add(checkPoint);
					}
				}
			} 
			String laguage = MyApplication.getInstance().getLanguage();
			if(mService==null){
				mService = new CourseService();
			}
			HashMap<String, String> proResultMap = mService.syscCheckPoint(
					(pros.size() > 0) ? pros : null, 
							MyApplication.getInstance().getEmail(), laguage, productId, bid);
			if (proResultMap != null && StringUtil.isEmpty(proResultMap.get("Success"))) {
				String record = proResultMap.get("Records");
				if(!StringUtil.isEmpty(record)){
					Gson gson = new Gson(); 
					List<CheckPointProgress> tempPointsp = gson.fromJson(record.toString(), new TypeToken<List<CheckPointProgress>>() {  
					}.getType());
					
					// Change flags are reset only after a successful reply, so a failed upload is
					// tried again on the next sync.
					if (pros.size() > 0) {
						mHelpDb.updateCheckPointTable(bid,MyApplication.getInstance().getUid());
					}
					
					// Merging happens only when the server and local lists differ in size; lists
					// of the same size are left as they are.
					if (tempPointsp != null && tempPointsp.size() > 0 
							&& pointPros != null && (tempPointsp.size() != pointPros.size())) {
						int pSize = tempPointsp.size(), ppSize = pointPros.size();
						for (int i = 0; i < pSize; i++) {
							CheckPointProgress cpp = tempPointsp.get(i);
							boolean result = true;
							for (int j = 0; j < ppSize; j++) {
								CheckPointProgress cp = pointPros.get(j);
								if (cpp.getCpid().equals(cp.getCpid())) {
									float cpFloat = Float.valueOf(cp.getProgress());
									float cppFloat = Float.valueOf(cpp.getProgress());
									// Progress strings are compared as floats. For example, a
									// local 0.5 against a server 0.8 writes the server row, while
									// a local 0.8 keeps the local row.
									if (cpFloat >= cppFloat) {
										result = false;
									}
									break;
								}
							}
							
							// A result still true means there was no local row with this cpid, or
							// the local progress was lower, so the server row is written.
							if (result) {
								mHelpDb.updateOrInsertCheckPointProgress(cpp,MyApplication.getInstance().getUid());
							}
						}
					}
				}
			}
		}
	});
	}
}
