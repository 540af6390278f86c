/*
 * Shows one course's checkpoints as tiles in a three-column grid, together with the user's
 * profile, overall word progress and a continue button, and opens a checkpoint once its word rows
 * and audio are on the device. Startup takes a Course from the intent or, without one, loads
 * courses through GetCourseTask and uses the first. GetLocalCheckPoint then reads checkpoints and
 * progress from CourseDbManager into tempPoints, and the UI thread copies them into the static
 * points list that the adapters display. Worker runnables fetch checkpoints, sync checkpoint
 * progress and sync word learning state with CourseService, and report back through mHandler
 * message codes 0 to 8. Opening a checkpoint runs getLocalWord, then fetches missing words with
 * getWord and missing audio with AsyncDownloadTask, and whichever finishes last calls showDetails.
 */
package com.teldaza.basehellowords.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.adapter.WordParcticeAdapter;
import com.teldaza.basehellowords.adapter.WordParcticeCpAdapter;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.interfac.NewWordDelOrInsertInteface;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.pojo.CheckPointProgress;
import com.teldaza.basehellowords.pojo.Course;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.FileUtils;
import com.teldaza.basehellowords.utils.HttpUtils;
import com.teldaza.basehellowords.utils.ImageLoderUtil;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;
import com.teldaza.basehellowords.utils.UserInfoUtil;
import com.teldaza.basehellowords.view.CircleImageView;
import com.teldaza.basehellowords.view.throughgridview.widget.AsymmetricGridView;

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
import java.util.LinkedList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单词主界面
 */
@SuppressLint("HandlerLeak")
public class WordPracticeActivity extends BaseActivity implements
		View.OnClickListener {

	private AsymmetricGridView mCpGV;
	private AsyncDownloadTask downloadTask;
	private ProgressDialog mPDialog;
	private ImageButton mWord;
	private String folderd;
	private String fileName;
	/**
	 * Static list behind both grid adapters. Background runnables and the broadcast receiver read
	 * it by index, and finish sets it to null.
	 */
	public static List<CheckPoint> points = null;
	private ImageButton mSetting;
	private CircleImageView mHeadImg;
	private TextView mNickNameTxt;
	private WordParcticeAdapter mAdapter;
	private Button mCreateProfileBtn;
	private CourseService mService;
	/**
	 * Course ids kept static and set from the chosen Course. They key the database queries, the
	 * server calls and the audio folder path bcid/bid.
	 */
	public static String bid;
	public static String bcid;
	private Course course;
	private ImageButton mBack;
	private ProgressBar mPb;
	private TextView mProgressTxt;
	private Button mContinueStudy;
	/**
	 * Checkpoints built on a worker, by getLocalCheck or the server parse, and handed to the UI
	 * thread, which copies them into points.
	 */
	private List<CheckPoint> tempPoints = null;
	private CourseDbManager mHelpDb;
	private WordParcticeCpAdapter mCpAdapter;
	private GenericTask getLocalCheckPointTask;
	private ImageButton mHind;
	private TextView mTitle;
	/**
	 * Index into points of the checkpoint being opened or continued. It stays -1 until a tap, the
	 * continue button or a cpid lookup sets it.
	 */
	private int currentIndex = -1;
	private List<WordItem> wordItems = null;
	private List<CheckPointProgress> pointPros;
	/**
	 * currentNum is the course's word count and conditionNum the count from
	 * queryConditionCheckPointWordNum. Their ratio drives the progress bar and the
	 * "conditionNum/currentNum" label, and both are skipped while currentNum is 0.
	 */
	private int currentNum = 0;
	private int conditionNum = 0;
	private String currentCpid = null;
	private Handler mHandler;
	private LinearLayout mLoadingLin;
	private GetCourseTask getCourseTask;
	private GenericTask getLocalWordTask;
	/**
	 * State of the opened checkpoint's word rows: 0 missing locally, 1 found locally, 4 being
	 * fetched, 2 ready, 3 fetch failed.
	 */
	private int getWordStatus = 0;
	/**
	 * State of the checkpoint's audio folder, using the same codes: 0 missing, 1 present, 4
	 * downloading, 2 ready, 3 failed or cancelled.
	 */
	private int getVoiceStatus = 0;
	/**
	 * Set when the loading dialog of getLocalWordData is cancelled. getWord and the word listener
	 * check it, so a cancelled load neither stores words nor opens WordActivity.
	 */
	private boolean isWordCancel = false;
	private WordTestConstants constants;
	private LinearLayout mMainLin;
	private getSinglePro getSingleProgressTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView creates points and mService before initData hands them to the adapters and
		// tasks. mHandler must exist before the syncs that start after loading post their results
		// to it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_practice);
		initView();
		initListener();
		initHandler();
		initData();
	}

	private void initData() {
		// A Course passed by the caller is used directly. Without one, the word button stays
		// unclickable until GetCourseTask picks a course.
		course = (Course) getIntent().getSerializableExtra("course");
		if (course != null) {
			bid = course.getBid();
			bcid = course.getBcid();
			constants = WordTestConstants.getInstance();
			constants.setLocked(course.getLocked());
			constants.setWordShow(course.getShow());
			mTitle.setText(course.getName());
			initLocked(course.getLocked());
			getLocalCheckPoint(course.getVersion());
		} else {
			mWord.setClickable(false);
			mTitle.setText(R.string.local_main_hsk);
			constants = WordTestConstants.getInstance();
			getCourse();
		}
	}

	private void getCourse() {
		// A loading dialog already on screen is reused, so a second call does not stack dialogs. A
		// running course task is cancelled and replaced.
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = LoadingDialogUtil
					.getLoadingDialog(this,
							getString(R.string.xlistview_header_hint_loading),
							true, false, null);
			mDialog.show();
		}
		if (null != getCourseTask
				&& getCourseTask.getStatus() == AsyncTask.Status.RUNNING) {
			getCourseTask.cancel(true);
		}
		getCourseTask = new GetCourseTask();
		getCourseTask.execute();
	}

	@Override
	protected void initView() {
		mCpGV = (AsymmetricGridView) findViewById(R.id.word_parctice_cp_gv);
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHeadImg = (CircleImageView) findViewById(R.id.word_parctice_pic);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mNickNameTxt = (TextView) findViewById(R.id.word_parctice_nikename);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mPb = (ProgressBar) findViewById(R.id.word_parctice_progress);
		mProgressTxt = (TextView) findViewById(R.id.word_parctice_pname);
		mContinueStudy = (Button) findViewById(R.id.word_parctice_continue_study);
		mMainLin = (LinearLayout) findViewById(R.id.main);
		mLoadingLin = (LinearLayout) findViewById(R.id.lin_loading);
		mCreateProfileBtn = (Button) findViewById(R.id.word_parctice_create_profile);
		// When getIsGuest returns 1, the record panel shows and the create-profile panel is
		// hidden; otherwise the reverse.
		if (1 == MyApplication.getInstance().getIsGuest()) {
			findViewById(R.id.word_parctice_recode_lin).setVisibility(
					View.VISIBLE);
			findViewById(R.id.word_parctice_create_profile_lin).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.word_parctice_recode_lin).setVisibility(View.GONE);
			findViewById(R.id.word_parctice_create_profile_lin)
					.setVisibility(View.VISIBLE);
		}
		mWord.setImageResource(R.drawable.new_word);
		mWord.setVisibility(View.VISIBLE);
		mHind.setVisibility(View.INVISIBLE);
		// A category flag of 0 hides the back button, while the click handler still routes it by
		// flag.
		if (MyApplication.getInstance().getCategoryFlag() == 0) {
			mBack.setVisibility(View.INVISIBLE);
		}
		points = new ArrayList<CheckPoint>();
		mService = new CourseService();
		mNickNameTxt.setText(UserInfoUtil.getInstance(this).getNikeName());
		MyApplication.getInstance()
				.getImageLoader()
				.displayImage(
						UserInfoUtil.getInstance(this).getPicture(),
						mHeadImg,
						ImageLoderUtil
								.getImageOptions(R.drawable.list_default_img));
		// Registered here and unregistered in onDestroy. The receiver uses points and constants,
		// which initView and initData set up.
		IntentFilter filter = new IntentFilter("com.hs.wordParctice");
		registerReceiver(mWordRefreshReceiver, filter);
	}

	private void initLocked(int locked) {
		// A lock value of 0 uses WordParcticeAdapter, where any tile opens. Otherwise
		// WordParcticeCpAdapter is used and taps are gated, so only the first tile and tiles with
		// status 1 open; getLocalCheck gives status 1 to tiles that have stored progress.
		if (locked == 0) {
			mAdapter = new WordParcticeAdapter(this, mCpGV, points);
			mAdapter.setInteface(new NewWordDelOrInsertInteface() {

				@Override
				public void deleteOrInsertWord(int flag, int position) {
					// Flag 0 is a tap, which loads the checkpoint's words. Any other flag is a
					// long press, which offers to clear the checkpoint's cache.
					if (flag == 0) {
						currentIndex = position;
						getLocalWordData();
					} else {
						onItemLongClick(position);
					}
				}

				@Override
				public void addOrRemoveNewWord(int flag, int wordIndex,
						int positionInListView) {

				}
			});
			mCpGV.setRequestedColumnCount(3);
			mCpGV.setAdapter(mAdapter);
		} else {
			mCpAdapter = new WordParcticeCpAdapter(this, mCpGV, points);
			mCpAdapter.setTurn(true);
			mCpAdapter.setInteface(new NewWordDelOrInsertInteface() {

				@Override
				public void deleteOrInsertWord(int flag, int position) {
					if (flag == 0) {
						CheckPoint checkPoint = points.get(position);
						currentIndex = position;
						// Position 0 always opens in a locked course. Tapping a locked tile shows
						// the no_unlock toast instead of loading anything.
						if (position == 0 || course.getLocked() == 0) {
							getLocalWordData();
						} else {
							if (checkPoint.getStatus() == 1) {
								getLocalWordData();
							} else {
								UIUtils.showToast(getBaseContext(),
										getString(R.string.no_unlock), Toast.LENGTH_LONG);
							}
						}
					} else {
						onItemLongClick(position);
					}
				}

				@Override
				public void addOrRemoveNewWord(int flag, int wordIndex,
						int positionInListView) {

				}
			});
			mCpGV.setRequestedColumnCount(3);
			mCpGV.setAdapter(mCpAdapter);
		}
	}

	@SuppressLint("NewApi")
	private void initAdapter() {
		// Pushes currentIndex into whichever adapter initLocked created, so the continue marker
		// and the row layout follow the latest list.
		if (course.getLocked() == 0) {
			mAdapter.setContinueIndex(currentIndex);
			mAdapter.recalculateItemsPerRow();
		} else {
			mCpAdapter.setContinueIndex(currentIndex);
			mCpAdapter.recalculateItemsPerRow();
		}
		// The scroll only happens while a loading dialog is showing, and it runs 600 ms later. The
		// index lookup is repeated inside the runnable, so it uses points as they are when it
		// runs. Example: a cpid at index 7 scrolls to row 7 / 3 = 2 of the three-column grid.
		if (StringUtil.isNotEmpty(currentCpid)) {
			if (mDialog != null && mDialog.isShowing()) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						int size = points.size();
						for (int i = 0; i < size; i++) {
							if (points.get(i).getCpid().equals(currentCpid)) {
								currentIndex = i;
								break;
							}
						}
						if (course.getLocked() == 0) {
							mCpGV.smoothScrollToPosition(currentIndex / 3,
									mAdapter.getProWidth());
						} else {
							mCpGV.smoothScrollToPosition(currentIndex / 3,
									mCpAdapter.getProWidth());
						}
					}
				}, 600);
			}
		}
	}

	private void onItemLongClick(int position) {
		// Only tiles that could be opened get the clear dialog: the first tile, a tile with status
		// 1, or any tile of an unlocked course. The message gets "-name" appended when the
		// checkpoint has a name.
		final CheckPoint checkPoint = points.get(position);
		if (position == 0 || checkPoint.getStatus() == 1
				|| course.getLocked() == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.clear_buffer)
					+ (StringUtil.isNotEmpty(checkPoint.getName()) ? "-"
							+ checkPoint.getName() : ""));
			dialog.setPositiveButton(R.string.btn_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearBuffer(checkPoint);
						}
					});
			dialog.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

	private void clearBuffer(final CheckPoint checkPoint) {
		// On a pool thread, deletes the checkpoint's audio folder and runs
		// clearWordCheckPointByCpid. Then, on the UI thread, it dismisses the loading dialog and
		// shows a toast.
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = LoadingDialogUtil.getLoadingDialog(this, null, true,
					false, null);
			mDialog.show();
		}
		ThreadPoolUtil.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				String cpid = checkPoint.getCpid();
				// Cached audio lives under external storage at
				// teldaZa/wordpass/<bcid>/<bid>/<cpid>/. getLocalWord and the top bar's word
				// button build the same base path.
				String destination = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/teldaZa/wordpass/" + bcid
						+ "/" + bid + File.separator;
				File file = new File(destination + cpid + File.separator);
				if (file.exists()) {
					FileUtils.deleteDir(file);
				}
				if (mHelpDb == null) {
					mHelpDb = new CourseDbManager();
				}
				mHelpDb.clearWordCheckPointByCpid(cpid);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						clearDialog();
						UIUtils.showToast(WordPracticeActivity.this,
								getString(R.string.clearcache_success),
								Toast.LENGTH_SHORT);
					}
				});
			}
		});

	}

	@Override
	protected void initListener() {
		mBack.setOnClickListener(this);
		mSetting.setOnClickListener(this);
		mWord.setOnClickListener(this);
		mContinueStudy.setOnClickListener(this);
		mMainLin.setOnClickListener(this);
		mCreateProfileBtn.setOnClickListener(this);
	}

	public void getLocalWordData() {
		// Each call builds a new getLocalWord task and a new loading dialog. Cancelling the dialog
		// cancels the task and raises isWordCancel, which also stops the getWord thread at its
		// next check.
		isWordCancel = false;
		getLocalWordTask = new getLocalWord();
		getLocalWordTask.setListener(getLocalWordListener);
		mDialog = LoadingDialogUtil.getLoadingDialog(this,
				getString(R.string.xlistview_header_hint_loading), true, false,
				getLocalWordTask);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (getLocalWordTask != null) {
					getLocalWordTask.cancel(true);
				}
				isWordCancel = true;
			}
		});
		mDialog.show();
		getLocalWordTask.execute();
	}

	@SuppressLint("NewApi")
	private void getLocalCheckPoint(final String version) {
		getLocalCheckPointTask = new GetLocalCheckPoint();
		getLocalCheckPointTask.setListener(getLocalCheckPointListener);
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = LoadingDialogUtil
					.getLoadingDialog(this,
							getString(R.string.xlistview_header_hint_loading),
							true, false, null);
			mDialog.show();
		}
		TaskParams params = new TaskParams();
		params.put("version", version);
		getLocalCheckPointTask.execute(params);
	}

	private TaskListener getLocalCheckPointListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// Progress is conditionNum/currentNum rounded to one decimal place and scaled by
				// 100, so the bar moves in steps of ten. Example: 37 of 120 words gives 0.308,
				// which rounds to 0.3 and sets the bar to 30.
				if (currentNum != 0) {
					mProgressTxt.setText(conditionNum + "/" + currentNum);
					if (conditionNum != 0) {
						int percent = (int) (new BigDecimal(Float
								.valueOf(conditionNum).floatValue()
								/ currentNum).setScale(1, BigDecimal.ROUND_HALF_UP)
								.floatValue() * 100);
						mPb.setProgress(percent);
					}
				}
				if (tempPoints != null && tempPoints.size() > 0) {
					mContinueStudy.setEnabled(true);
					// A cpid remembered from queryUserLaterProgress labels the button "keep
					// study"; otherwise it reads "start study".
					if (StringUtil.isEmpty(currentCpid)) {
						mContinueStudy.setText(R.string.word_p_start_study);
					} else {
						mContinueStudy.setText(R.string.word_p_keep_study);
					}
					points.clear();
					points.addAll(tempPoints);
					// tempPoints is a hand-off buffer between the worker and the UI thread. It is
					// released before the syncs or the fetch start, which fill it again.
					tempPoints = null;
					initAdapter();
					clearDialog();
					syscCheckPoint();
					sysWord();
				} else {
					mContinueStudy.setEnabled(false);
					tempPoints = null;
					getCheckPoint();
				}
			}
		}
	};

	private TaskListener getLocalWordListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (TaskResult.OK == result) {
				if (getWordStatus == 1 && getVoiceStatus == 1) {
					if (!isWordCancel) {
						clearDialog();
						showDetails();
					}
				} else {
					// With no network, the word status is still set to 4 and a toast is shown. The
					// audio step below runs regardless.
					if (!isWordCancel) {
						if (getWordStatus == 0) {
							getWordStatus = 4;
							if (HttpUtils
									.isNetworkValid(getBaseContext())) {
								getWord(points.get(currentIndex).getCpid());
							} else {
								clearDialog();
								UIUtils.showToast(getBaseContext(),
										getString(R.string.error_network_unavailable), Toast.LENGTH_LONG);
							}
						} else {
							getWordStatus = 2;
						}
						if (!isWordCancel) {
							if (getVoiceStatus == 0) {
								getVoiceStatus = 4;
								if (HttpUtils
										.isNetworkValid(getBaseContext())) {
									// The loading dialog is dismissed because the download shows
									// its own progress dialog.
									downloadTask = new AsyncDownloadTask(
											folderd);
									clearDialog();
									downloadTask.execute();
								} else {
									clearDialog();
									UIUtils.showToast(getBaseContext(),
											getString(R.string.error_network_unavailable), Toast.LENGTH_LONG);
								}
							} else {
								getVoiceStatus = 2;
							}
						}
					}
				}
			}
		}

	};

	/**
	 * Downloads the checkpoint's audio zip to <destination><cpid>/data.zip, extracts it there and
	 * deletes the zip, reporting progress in kilobytes. The outcome is the byte count on success,
	 * 0 when nothing was downloaded, -1 when extraction failed or storage permission was missing,
	 * and 1 when cancelled before starting. onPostExecute treats any value of 0 or less as
	 * failure.
	 */
	public class AsyncDownloadTask extends AsyncTask<Void, Integer, Long> {

		/**
		 * Cleared by the dialog's cancel listener. copy checks it before each read, so a cancel
		 * stops the transfer after the current 8 KB chunk.
		 */
		private boolean notCanceled = true;

		public AsyncDownloadTask(String folder) {
			// The maximum starts at 1 and is replaced by the size in KB once the response length
			// is known.
			mPDialog = new ProgressDialog(WordPracticeActivity.this);
			mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPDialog.setProgress(0);
			mPDialog.setMax(1);
			mPDialog.setCanceledOnTouchOutside(false);
			mPDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back presses with repeat count 0 are consumed, so back does not close the
					// dialog; the Cancel button does.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						return true;
					} else {
						return false;
					}
				}
			});
			mPDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mPDialog != null && mPDialog != null) {
								mPDialog.cancel();
							}
						}
					});
			// Cancelling marks the audio as failed, cancels the task and stops the copy loop.
			mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getVoiceStatus = 3;
					AsyncDownloadTask.this.cancel(true);
					notCanceled = false;
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// Before the download starts, removes any folder left from an earlier attempt,
			// including the temp/<cpid> folder.
			deleteFile();
			if (mPDialog != null) {
				mPDialog.show();
				setNumberFormat();
			}
		}

		private void deleteFile() {
			// Paths come from constants, which getLocalWord filled with this checkpoint's
			// destination and cpid before the task was created.
			File file = new File(constants.getCurrentDestination()
					+ constants.getCpid() + File.separator);
			if (file.exists()) {
				FileUtils.deleteDir(file);
			}
			File tfile = new File(constants.getCurrentDestination() + "temp"
					+ File.separator + constants.getCpid() + File.separator);
			if (tfile.exists()) {
				FileUtils.deleteDir(tfile);
			}
		}

		@Override
		protected Long doInBackground(Void... params) {
			long outcome = 0;
			if (isCancelled()) {
				outcome = 1;
			} else {
				String laguage = MyApplication.getInstance().getLanguage();
				// The server-side path is data/<bid>/<cpid>.zip, which getRealDownloadUrl turns
				// into a URL. A null URL leaves the outcome at 0.
				String data = "data/" + bid + "/" + points.get(currentIndex).getCpid()
						+ ".zip";
				String realUrl = mService
						.getRealDownloadUrl(MyApplication.getInstance().getEmail(),
								laguage, MyApplication.getInstance().getProductId(),
								data);
				if (realUrl != null) {
					int REQUEST_EXTERNAL_STORAGE = 1;
					String[] PERMISSIONS_STORAGE = {
							"android.permission.READ_EXTERNAL_STORAGE",
							"android.permission.WRITE_EXTERNAL_STORAGE" };
					// Without write permission, the permission request is shown and this attempt
					// ends with -1.
					int permission = ActivityCompat.checkSelfPermission(WordPracticeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (permission != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(WordPracticeActivity.this,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
						outcome = -1;
					}else{
					long totalSize = downloadFile(realUrl);
					// A size of zero means nothing was fetched, so extraction is skipped. A
					// transfer stopped by cancel also skips extraction and returns its byte count.
					if (totalSize == 0) {
						outcome = totalSize;
					} else {
						outcome = notCanceled && !extractFile() ? -1 : totalSize;
					}
					}
				}
			}
			return outcome;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (mPDialog != null) {
				if (mPDialog.isShowing()) {
					mPDialog.dismiss();
					mPDialog = null;
				}
			}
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
					// If getWord is still running (status 4), message 7 finishes the job.
					// Otherwise, words ready (status 2) open WordActivity, and any other word
					// status shows the download error.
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
			// A cancelled task still deletes the files it wrote.
			deleteFile();
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mPDialog != null) {
				// The two-value update from downloadFile carries (0, length), and only a -1 in the
				// second slot makes the bar indeterminate. Single-value updates carry the
				// kilobytes copied so far.
				if (values.length > 1) {
					if (values[1] == -1) {
						mPDialog.setIndeterminate(true);
					}
				} else {
					mPDialog.setProgress(values[0]);
				}
			}
		}

		private long downloadFile(String urlStr) {
			// Returns 0 when the server sends no content length or when any IOException occurs,
			// because bytesCopied is only assigned after copy returns. Example: a 2,500,000-byte
			// response sets the dialog maximum to 2441 KB.
			long bytesCopied = 0;
			File folder = new File(constants.getCurrentDestination()
					+ constants.getCpid());
			try {
				URL mUrl = new URL(urlStr);
				URLConnection connection = mUrl.openConnection();
				int length = connection.getContentLength();
				if (length == -1) {
					return 0;
				}
				if (!folder.exists()) {
					folder.mkdirs();
				}
				if (mPDialog != null) {
					mPDialog.setMax(length / 1024);
				}
				// Opened before the file, so a failed request leaves no stream open.
				InputStream iStream = connection.getInputStream();
				OutputStream oStream = new FileOutputStream(
						constants.getCurrentDestination()
								+ constants.getCpid() + File.separator
								+ fileName);
				publishProgress(0, length);
				bytesCopied = copy(iStream, oStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bytesCopied;
		}

		/**
		 * Extracts into the cpid folder next to the zip. A ZipException removes the whole folder
		 * and returns false, and the finally block deletes the zip in every case.
		 */
		private boolean extractFile() {
			String zipFileName = constants.getCurrentDestination()
					+ constants.getCpid() + File.separator + fileName;
			try {
				ZipFile zipFile = new ZipFile(zipFileName);
				zipFile.extractAll(constants.getCurrentDestination()
						+ constants.getCpid() + File.separator);
			} catch (ZipException e) {
				e.printStackTrace();
				File file = new File(constants.getCurrentDestination()
						+ constants.getCpid() + File.separator);
				if (file.exists()) {
					FileUtils.deleteDir(file);
				}
				return false;
			} finally {
				new File(zipFileName).delete();
			}
			return true;
		}

		private int copy(InputStream input, OutputStream output)
				throws IOException {
			// Copies in 8 KB chunks and publishes the running total in KB after each chunk. The
			// count is returned even when notCanceled stops the loop early, both streams are
			// closed in finally, and any read or write IOException is rethrown to downloadFile.
			byte[] buffer = new byte[1024 * 8];
			BufferedInputStream in = new BufferedInputStream(input, 1024 * 8);
			BufferedOutputStream out = new BufferedOutputStream(output,
					1024 * 8);
			int count = 0, n = 0;
			try {
				while (notCanceled) {
					n = in.read(buffer, 0, 1024 * 8);
					if (n == -1) {
						break;
					}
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

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setNumberFormat() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// setProgressNumberFormat exists only from API 11, so older versions keep the
				// default format.
				mPDialog.setProgressNumberFormat("%1d kb/%2d kb");
			}
		}
	}

	/**
	 * Fetches the course's checkpoints on a pool thread and stores them locally; a null response
	 * or empty Records posts message 0. When points is empty, all records are inserted; otherwise
	 * changeCheckPoint adjusts rows, and an equal count posts message 0 with nothing stored.
	 * getLocalCheck then reloads tempPoints and message 1 shows them. A Success of false deletes
	 * every checkpoint of bid, and message 1 then empties the grid.
	 */
	private void getCheckPoint() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				String laguage = MyApplication.getInstance().getLanguage();
				HashMap<String, String> resultMap = mService.getCheckPoint(
						MyApplication.getInstance().getEmail(),
						laguage, MyApplication.getInstance().getProductId(), bid);
				if (resultMap == null) {
					mHandler.sendEmptyMessage(0);
				} else {
					// Boolean.valueOf is true only for "true" in any letter case, so a missing key
					// counts as failure.
					boolean Success = Boolean.valueOf(resultMap.get("Success"));
					if (Success) {
						String record = resultMap.get("Records");
						if (StringUtil.isEmpty(record)) {
							mHandler.sendEmptyMessage(0);
							return;
						} else {
							Gson gson = new Gson();
							tempPoints = gson.fromJson(record.toString(),
									new TypeToken<List<CheckPoint>>() {
									}.getType());
							if (tempPoints != null && tempPoints.size() > 0) {
								if (mHelpDb == null) {
									mHelpDb = new CourseDbManager();
								}
								if (points != null && points.size() == 0) {
									mHelpDb.insertCheckPoints(tempPoints,
											laguage);
									getLocalCheck();
								} else {
									boolean change = changeCheckPoint();
									if (change) {
										mHandler.sendEmptyMessage(0);
										return;
									}
									getLocalCheck();
								}
							}
						}
					} else {
						if (mHelpDb == null) {
							mHelpDb = new CourseDbManager();
						}
						tempPoints = null;
						mHelpDb.deleteALlCheckPoint(bid);
					}
					mHandler.sendEmptyMessage(1);
				}

			}
		});
	}

	/**
	 * Sends progress entries flagged isChange 1 to the server, or null when there are none, and
	 * merges the server's list; here an empty "Success" value means success. After a send,
	 * updateCheckPointTable marks the local rows as synced. When the server list's size differs
	 * from pointPros, setCheckPointProgress writes the entries that are ahead, and if any were
	 * written, getLocalCheck reloads and message 3 updates the grid. Every other path, including
	 * exceptions, posts message 2, which releases tempPoints and pointPros.
	 */
	private void syscCheckPoint() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					List<CheckPointProgress> pros = new ArrayList<CheckPointProgress>();
					if (pointPros != null && pointPros.size() > 0) {
						for (CheckPointProgress checkPoint : pointPros) {
							if (checkPoint.getIsChange() == 1) {
								pros.add(checkPoint);
							}
						}
					}
					String laguage = MyApplication.getInstance().getLanguage();
					HashMap<String, String> proResultMap = mService
							.syscCheckPoint(pros.size() > 0 ? pros : null,
									MyApplication.getInstance().getEmail(),
									laguage, MyApplication.getInstance().getProductId(), bid);
					if (proResultMap == null) {
						mHandler.sendEmptyMessage(2);
					} else {
						String proSuccess = proResultMap.get("Success");
						if (StringUtil.isEmpty(proSuccess)) {
							String record = proResultMap.get("Records");
							if (StringUtil.isEmpty(record)) {
								mHandler.sendEmptyMessage(2);
							} else {
								Gson gson = new Gson();
								List<CheckPointProgress> tempPointsp = gson
										.fromJson(
												record.toString(),
												new TypeToken<List<CheckPointProgress>>() {
												}.getType());
								if (pros.size() > 0) {
									mHelpDb.updateCheckPointTable(bid,
											MyApplication.getInstance().getUid());
								}
								if (tempPointsp != null
										&& tempPointsp.size() > 0
										&& pointPros != null
										&& tempPointsp.size() != pointPros
												.size()) {
									if (setCheckPointProgress(1, tempPointsp)) {
										getLocalCheck();
										mHandler.sendEmptyMessage(3);
									} else {
										mHandler.sendEmptyMessage(2);
									}
								} else {
									mHandler.sendEmptyMessage(2);
								}
							}
						} else {
							mHandler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, after other screens have used the shared
		// WordTestConstants. getLocalWord and the word button fill in the destination again before
		// they use it.
		constants.clear();
	}

	/**
	 * Reloads tempPoints for bid and the current language, pointPros for the user, and both word
	 * counts. Each checkpoint with a stored progress entry gets that progress, its isChange flag
	 * and status 1, which unlocks it in a locked course. currentIndex is then set to the position
	 * of currentCpid, if it is found.
	 */
	private void getLocalCheck() {
		tempPoints = mHelpDb.queryCheckPointByBid(String.valueOf(bid),
				MyApplication.getInstance().getLanguage());
		pointPros = mHelpDb.queryCheckPointProgress(
				MyApplication.getInstance().getUid(), String.valueOf(bid));
		currentNum = mHelpDb.getCourseWordCount(bid, bcid);
		conditionNum = mHelpDb.queryConditionCheckPointWordNum(
				String.valueOf(bid), MyApplication.getInstance().getUid());
		if (tempPoints.size() > 0) {
			if (pointPros != null && pointPros.size() > 0) {
				int pSize = tempPoints.size();
				int ppSize = pointPros.size();
				for (int i = 0; i < ppSize; i++) {
					String pCpid = pointPros.get(i).getCpid();
					for (int j = 0; j < pSize; j++) {
						CheckPoint cp = tempPoints.get(j);
						if (pCpid.equals(cp.getCpid())) {
							cp.setProgress(Float.valueOf(pointPros.get(i)
									.getProgress()));
							cp.setStatus(1);
							cp.setIsChange(pointPros.get(i).getIsChange());
						}
					}
				}
			}
			if (StringUtil.isNotEmpty(currentCpid)) {
				int size = tempPoints.size();
				for (int i = 0; i < size; i++) {
					if (tempPoints.get(i).getCpid().equals(currentCpid)) {
						currentIndex = i;
						break;
					}
				}
			}
		}
	}

	/**
	 * Compares points with the server list in tempPoints by count only, not by cpid. Equal counts
	 * return true and change nothing. A longer local list deletes each local cpid missing from the
	 * server list; a shorter one inserts each server checkpoint missing locally. Both then return
	 * false so the caller reloads. Example: 10 local and 12 remote inserts the two new cpids. A
	 * null points returns false.
	 */
	private boolean changeCheckPoint() {
		if (points != null) {
			int p1Size = points.size();
			int p2Size = tempPoints.size();
			if (p1Size != p2Size) {
				if (p1Size > p2Size) {
					for (int i = 0; i < p1Size; i++) {
						String cpid = points.get(i).getCpid();
						boolean result = true;
						for (int j = 0; j < p2Size; j++) {
							if (cpid.equals(tempPoints.get(j).getCpid())) {
								result = false;
							}
						}
						if (result) {
							mHelpDb.deleteCheckPointByCpid(cpid);
						}
					}
				} else {
					for (int i = 0; i < p2Size; i++) {
						String cpid = tempPoints.get(i).getCpid();
						boolean result = true;
						for (int j = 0; j < p1Size; j++) {
							if (cpid.equals(points.get(j).getCpid())) {
								result = false;
							}
						}
						if (result) {
							mHelpDb.insertSingleCheckPoint(tempPoints.get(i),
									MyApplication.getInstance().getLanguage());
						}
					}
				}
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Synchronized on the base context, so concurrent merges run one at a time. Flag 0 copies
	 * progress from points into the matching tempPoints entries, marks them status 1 and always
	 * returns true. Any other flag merges the server list cps into the database, writing an entry
	 * when no local entry shares its cpid or the local progress is lower, and then clears
	 * pointPros. Example: local 0.4 and server 0.6 writes 0.6, while local 0.8 is kept.
	 */
	private boolean setCheckPointProgress(int flag, List<CheckPointProgress> cps) {
		synchronized (getBaseContext()) {
			boolean updated = false;
			if (flag == 0) {
				if (points.size() > 0) {
					int pSize = tempPoints.size();
					int ppSize = points.size();
					for (int i = 0; i < ppSize; i++) {
						String pCpid = points.get(i).getCpid();
						for (int j = 0; j < pSize; j++) {
							CheckPoint cp = tempPoints.get(j);
							if (pCpid.equals(cp.getCpid())) {
								cp.setProgress(Float.valueOf(points.get(i)
										.getProgress()));
								cp.setStatus(1);
							}
						}
					}
				}
				updated = true;
			} else {
				int pSize = cps.size();
				int ppSize = pointPros.size();
				for (int i = 0; i < pSize; i++) {
					CheckPointProgress cpp = cps.get(i);
					boolean result = true;
					for (int j = 0; j < ppSize; j++) {
						CheckPointProgress cp = pointPros.get(j);
						if (cpp.getCpid().equals(cp.getCpid())) {
							float cpFloat = Float.valueOf(cp.getProgress());
							float cppFloat = Float.valueOf(cpp.getProgress());
							if (cpFloat >= cppFloat) {
								result = false;
							}
							break;
						}
					}
					if (result) {
						updated = true;
						mHelpDb.updateOrInsertCheckPointProgress(cpp,
								MyApplication.getInstance().getUid());
					}
				}
				pointPros = null;
			}
			return updated;
		}
	}

	/**
	 * Flag 0 recomputes one checkpoint's progress, using the index in the "currentCheckPoint"
	 * extra. Flag 1 makes the checkpoint recorded by showDetails the one to continue and refreshes
	 * the grid. Other flags are ignored.
	 */
	private BroadcastReceiver mWordRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.hs.wordParctice".equals(action)) {
				int flag = intent.getIntExtra("flag", 0);
				switch (flag) {
				case 0:
					int currentCheckPoint = intent.getIntExtra(
							"currentCheckPoint", 0);
					getSingleProgress(currentCheckPoint);
					break;
				case 1:
					// getCurrentCheckPoint returns the index that showDetails stored, which must
					// still be a valid position in points.
					currentCpid=points.get(constants.getCurrentCheckPoint()).getCpid();
					mContinueStudy.setEnabled(true);
					if(StringUtil.isNotEmpty(currentCpid)){
						int size=points.size();
						for (int i = 0; i < size; i++) {
							if (points.get(i).getCpid()
									.equals(currentCpid)) {
								currentIndex = i;
								break;
							}
						}
						initAdapter();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * The course title goes into Constants.CP_POSITION[0] and the checkpoint index into constants
	 * before WordActivity starts. currentCpid is updated afterwards, so the continue button
	 * returns to this checkpoint.
	 */
	public void showDetails() {
		constants.setCurrentCategory(0);
		Bundle bundle = new Bundle();
		bundle.putSerializable("wordItems", (Serializable) wordItems);
		bundle.putString("cpidName", points.get(currentIndex).getName());
		bundle.putString("bcid", bcid);
		Constants.CP_POSITION[0]=mTitle.getText().toString();
		constants.setCurrentCheckPoint(currentIndex);
		startActivity(new Intent(getBaseContext(), WordActivity.class)
				.putExtras(bundle));
		currentCpid = points.get(currentIndex).getCpid();
		mContinueStudy.setText(R.string.word_p_keep_study);
	}

	/**
	 * Runs on its own thread and checks isWordCancel before the request, after it, before parsing
	 * and before storing, so a cancelled load stops without posting. An empty "Success" value
	 * means success: the records are parsed into wordItems, stored for cpid and bid, and message 7
	 * follows, even when Records is empty. Any other response posts message 6.
	 */
	private void getWord(final String cpid) {
		new Thread(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				String laguage = MyApplication.getInstance().getLanguage();
				if (!isWordCancel) {
					HashMap<String, String> getWordMap = mService.getWord(cpid,
							MyApplication.getInstance().getEmail(),
							laguage, MyApplication.getInstance().getProductId());
					if (!isWordCancel) {
						if (getWordMap != null
								&& StringUtil.isEmpty(getWordMap.get("Success"))) {
							if (!isWordCancel) {
								String record = getWordMap.get("Records");
								if (!StringUtil.isEmpty(record)) {
									Gson gson = new Gson();
									wordItems = gson.fromJson(
											record.toString(),
											new TypeToken<List<WordItem>>() {
											}.getType());
									if (wordItems != null
											&& wordItems.size() > 0) {
										if (mHelpDb == null) {
											mHelpDb = new CourseDbManager();
										}
										if (isWordCancel) {
											return;
										}
										mHelpDb.insertWordItems(wordItems, cpid , bid);
									}
									if (!isWordCancel) {
										mHandler.sendEmptyMessage(7);
									}
								} else {
									if (!isWordCancel) {
										mHandler.sendEmptyMessage(7);
									}
								}
							}
						} else {
							mHandler.sendEmptyMessage(6);
						}
					}
				}

			}
		}).start();
	}

	/**
	 * Only one progress task runs at a time, and a broadcast that arrives while one is running is
	 * dropped. The task clears the field when it finishes or is cancelled.
	 */
	private void getSingleProgress(int current) {
		if (getSingleProgressTask == null) {
			getSingleProgressTask = new getSinglePro(current);
			getSingleProgressTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initView.
		unregisterReceiver(mWordRefreshReceiver);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back opens course selection when the category flag is 1, and the category list
		// otherwise; both get the extra flag 1.
		if (id == R.id.topbar_left_hs) {
			if (MyApplication.getInstance().getCategoryFlag() == 1) {
				startActivity(new Intent(getBaseContext(),
						CourseSelectActivity.class).putExtra("flag", 1));
			} else {
				startActivity(new Intent(getBaseContext(),
						CourseCategoryActivity.class).putExtra("flag", 1));
			}
		} else if (id == R.id.topbar_right_word) {
			// Before NewWordActivity opens, fills constants with the same audio base path that
			// getLocalWord builds, and sets category 1.
			String folderd = bcid + "/" + bid;
			String destination = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/teldaZa/wordpass/" + folderd
					+ File.separator;
			constants.setCurrentDestination(destination);
			constants.setCurrentCategory(1);
			startActivity(new Intent(getBaseContext(), NewWordActivity.class)
					.putExtra("bid", bid));
		} else if (id == R.id.word_parctice_continue_study) {
			// With a remembered cpid, the matching tile is opened, and nothing happens if that
			// cpid is no longer in points. Without one, the first checkpoint becomes current;
			// points.get(0) needs at least one entry, and the button is disabled whenever the list
			// came back empty.
			if (!StringUtil.isEmpty(currentCpid)) {
				int size = points.size();
				for (int i = 0; i < size; i++) {
					if (points.get(i).getCpid().equals(currentCpid)) {
						currentIndex = i;
						getLocalWordData();
						break;
					}
				}
			}else{
				currentCpid = points.get(0).getCpid();
				currentIndex=0;
				getLocalWordData();
			}
		} else if (id == R.id.topbar_right_settings) {
			startActivity(new Intent(getBaseContext(), SettingActivity.class));
		} else if (id == R.id.main) {
			// Tapping the main area retries. With a course it fetches checkpoints from the server
			// again; without one it reloads courses.
			if (course != null) {
				mDialog = LoadingDialogUtil
						.getLoadingDialog(
								this,
								getString(R.string.xlistview_header_hint_loading),
								true, false, null);
				mDialog.show();
				getCheckPoint();
			} else {
				getCourse();
			}
		} else if (id == R.id.word_parctice_create_profile) {
			startActivityForResult(new Intent(getBaseContext(),
					GuestRegisterActivity.class), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is guest registration, after which the profile area
		// and the checkpoints are reloaded.
		if (Activity.RESULT_OK == resultCode) {
			// The loading dialog shows for any OK result, and only request 0 reloads data.
			// getLocalCheckPoint reuses this dialog, because it only opens one when none is
			// showing.
			if (mDialog == null || !mDialog.isShowing()) {
				mDialog = LoadingDialogUtil
						.getLoadingDialog(
								this,
								getString(R.string.xlistview_header_hint_loading),
								true, false, null);
				mDialog.show();
			}
			if (requestCode == 0) {
				if (1 == MyApplication.getInstance().getIsGuest()) {
					findViewById(R.id.word_parctice_recode_lin).setVisibility(
							View.VISIBLE);
					findViewById(R.id.word_parctice_create_profile_lin)
							.setVisibility(View.GONE);
				} else {
					findViewById(R.id.word_parctice_recode_lin).setVisibility(
							View.GONE);
					findViewById(R.id.word_parctice_create_profile_lin)
							.setVisibility(View.VISIBLE);
				}
				mTitle.setText(course.getName());
				mNickNameTxt.setText(UserInfoUtil.getInstance(this)
						.getNikeName());
				MyApplication
						.getInstance()
						.getImageLoader()
						.displayImage(
								UserInfoUtil.getInstance(this).getPicture(),
								mHeadImg,
								ImageLoderUtil
										.getImageOptions(R.drawable.list_default_img));
				getLocalCheckPoint(course.getVersion());
			}
		}
	}

	private boolean isExit = false;

	@Override
	public void finish() {
		super.finish();
		// Releases the static checkpoint list when the activity finishes.
		points = null;
	}

	/**
	 * -1 maps to the decompress-failed message. Every other value, including 0 and 1, maps to
	 * download-failed.
	 */
	public void showErrorMsg(long result) {
		int resid = R.string.error_download_failed;
		if (result == -1) {
			resid = R.string.error_decompress_failed;
		}
		UIUtils.showToast(this, getString(resid), Toast.LENGTH_LONG);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back goes through exit's double-press check instead of the default handling, and the
		// method then returns false. Other keys use the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Message codes are: 0 checkpoint fetch failed or unchanged, 1 checkpoints stored, 2 progress
	 * sync finished with nothing to show, 3 merged progress ready, 4 word sync without change, 5
	 * word counts updated, 6 word fetch failed, 7 words fetched, 8 refresh the adapter.
	 */
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					// With nothing to show, the mLoadingLin panel appears. When checkpoints are
					// already listed, the two syncs still run.
					if (points.size() == 0) {
						mLoadingLin.setVisibility(View.VISIBLE);
					}
					clearDialog();
					if (points != null && points.size() > 0) {
						syscCheckPoint();
						sysWord();
					} else {
						UIUtils.showToast(getBaseContext(),
								getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
					}
					break;
				case 1:
					// An empty tempPoints leaves the grid empty, and the continue button keeps its
					// previous enabled state.
					if (points != null) {
						points.clear();
						if (tempPoints != null && tempPoints.size() > 0) {
							mContinueStudy.setEnabled(true);
							if (StringUtil.isEmpty(currentCpid)) {
								mContinueStudy
										.setText(R.string.word_p_start_study);
							} else {
								mContinueStudy
										.setText(R.string.word_p_keep_study);
							}
							points.addAll(tempPoints);
						}
						initAdapter();
					}
					mLoadingLin.setVisibility(View.GONE);
					clearDialog();
					tempPoints = null;
					// Both syncs are started after the list is released. Their results come back
					// later as messages 2 to 5, and message 3 swaps in the merged list.
					syscCheckPoint();
					sysWord();
					break;
				case 2:
					tempPoints = null;
					pointPros = null;
					break;
				case 3:
					// getLocalCheck reloaded the counts and tempPoints on the sync thread before
					// this message was sent.
					if (currentNum != 0) {
						mProgressTxt.setText(conditionNum + "/" + currentNum);
						if (conditionNum != 0) {
							int percent = (int) (new BigDecimal(Float
									.valueOf(conditionNum).floatValue()
									/ currentNum)
									.setScale(1, BigDecimal.ROUND_HALF_UP)
									.floatValue() * 100);
							mPb.setProgress(percent);
						}
					}
					if (points != null && tempPoints != null
							&& tempPoints.size() > 0) {
						points.clear();
						points.addAll(tempPoints);
						initAdapter();
					}
					tempPoints = null;
					pointPros = null;
					break;
				case 4:
					break;
				// sysWord recomputed currentNum and conditionNum after storing the server's
				// learning state, so only the label and the bar change.
				case 5:
					if (currentNum != 0) {
						mProgressTxt.setText(conditionNum + "/" + currentNum);
						if (conditionNum != 0) {
							int percent = (int) (new BigDecimal(Float
									.valueOf(conditionNum).floatValue()
									/ currentNum)
									.setScale(1, BigDecimal.ROUND_HALF_UP)
									.floatValue() * 100);
							mPb.setProgress(percent);
						}
					}
					break;
				// While the audio download is still running, its onPostExecute reports the error
				// instead, so the message is shown only once.
				case 6:
					clearDialog();
					getWordStatus = 3;
					if (getVoiceStatus != 4) {
						showErrorMsg(1);
					}
					break;
				case 7:
					// Words are ready. Unless the load was cancelled or audio is still
					// downloading, ready audio opens the checkpoint and failed audio shows the
					// download error.
					clearDialog();
					getWordStatus = 2;
					if (!isWordCancel) {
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
					}
					break;
				case 8:
					initAdapter();
					break;
				}
			}
		};
	}

	/**
	 * A first back press shows a toast and opens a 2000 ms window. A second press inside that
	 * window shuts down the thread pool, finishes every tracked activity and kills the process.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			UIUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.press_again_to_exit),
					Toast.LENGTH_SHORT);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			ThreadPoolUtil.getInstance().shutdownNow();
			LinkedList<Activity> allAtys = MyApplication.getInstance()
					.getAllAtys();
			for (Activity activity : allAtys) {
				activity.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Used when the intent carries no course. Reads courses for bcid from the database; if there
	 * are none, fetches all courses, stores them and reads them back. Cancellation is checked
	 * between the steps.
	 */
	private class GetCourseTask extends AsyncTask<Void, Void, Integer> {

		private List<Course> tempCourses;

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Void... params) {
			CourseDbManager dbManager = new CourseDbManager();
			// Result codes: -1 cancelled, 1 courses found locally, 2 fetched from the server and
			// stored, 3 server failure or nothing stored.
			int num = -1;
			String laguage = MyApplication.getInstance().getLanguage();
			if (isCancelled()) {
				num = -1;
			} else {
				tempCourses = dbManager.queryAllCourse(bcid, laguage);
				if (isCancelled()) {
					num = -1;
				} else {
					if (tempCourses != null && tempCourses.size() > 0) {
						num = 1;
					} else {
						HashMap<String, String> resultMap = mService
								.getCourse(MyApplication.getInstance()
										.getEmail(), laguage, MyApplication
										.getInstance().getProductId(), null);
						if (isCancelled()) {
							num = -1;
						} else {
							if (resultMap == null) {
								num = 3;
							} else {
								Boolean success = Boolean.valueOf(resultMap
										.get("Success"));
								if (success) {
									try {
										Gson gson = new Gson();
										String record = resultMap
												.get("Records");
										tempCourses = gson.fromJson(
												record.toString(),
												new TypeToken<List<Course>>() {
												}.getType());
										dbManager.insertCourses(tempCourses);
										tempCourses = dbManager
												.queryAllCourse(null, laguage);
										if (isCancelled()) {
											num = -1;
											return num;
										}
									} catch (Exception e) {
										e.printStackTrace();
										tempCourses = null;
									}
									// Nothing parsed and stored counts as a server failure.
									num = tempCourses != null && tempCourses.size() > 0 ? 2 : 3;
								} else {
									if (isCancelled()) {
										num = -1;
									} else {
										num = 3;
									}
								}
							}
						}
					}
				}
			}
			return num;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Results 1 and 2 both take the first course in tempCourses and continue the way
			// initData does with a given course. Result 3 only shows a toast.
			if (!isCancelled() && result != -1) {
				if (result == 3) {
					UIUtils.showToast(getBaseContext(),
							getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
				} else {
					mWord.setClickable(true);
					course = tempCourses.get(0);
					bid = course.getBid();
					bcid = course.getBcid();
					constants.setWordShow(course.getShow());
					constants.setLocked(course.getLocked());
					initLocked(course.getLocked());
					getLocalCheckPoint(course.getVersion());
				}
			}
		}
	}

	/**
	 * Compares the stored course version with the server's version. A changed version clears the
	 * course's checkpoints and records the new one, and a missing stored version is simply
	 * recorded. Then it reads the last studied cpid into currentCpid and fills tempPoints and the
	 * counts through getLocalCheck. An HttpException yields FAILED, which the listener does not
	 * act on.
	 */
	private class GetLocalCheckPoint extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult result = TaskResult.OK;
			try {
				String ver = params[0].getString("version");
				if (mHelpDb == null) {
					mHelpDb = new CourseDbManager();
				}
				MyApplication app = MyApplication.getInstance();
				String version = mService.getBidVersion(
						app.getEmail(),
						app.getProductId(), bid);
				if (!StringUtil.isEmpty(version)) {
					if (!StringUtil.isEmpty(ver)) {
						if (!version.equals(ver)) {
							mHelpDb.clearCheckPointByBid(bid);
							mHelpDb.updateCourseCategoryVersion(bid,
									version);
						}
					} else {
						mHelpDb.updateCourseCategoryVersion(bid, version);
					}
				}
				currentCpid = mHelpDb.queryUserLaterProgress(bid, MyApplication
						.getInstance().getUid(), bcid);
				getLocalCheck();
			} catch (HttpException e) {
				e.printStackTrace();
				result = TaskResult.FAILED;
			}
			return result;
		}
	}

	/**
	 * Prepares the selected checkpoint and puts its destination and cpid into constants for
	 * AsyncDownloadTask. It checks the checkpoint's version against the server, sets
	 * getVoiceStatus by whether the audio folder exists, and sets getWordStatus by whether word
	 * rows exist. Cancellation is checked between the steps and yields CANCELLED.
	 */
	private class getLocalWord extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult result = null;
			CheckPoint point = points.get(currentIndex);
			String cpid = point.getCpid();
			String ver = point.getVersion();
			folderd = bcid + "/" + bid;
			String destination = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/teldaZa/wordpass/" + folderd
					+ File.separator;
			constants.setCurrentDestination(destination);
			constants.setCpid(cpid);
			fileName = "data.zip";
			if (isCancelled()) {
				result = TaskResult.CANCELLED;
			} else {
				if (mHelpDb == null) {
					mHelpDb = new CourseDbManager();
				}
				MyApplication app = MyApplication.getInstance();
				String version = mService.getCpidVersion(
						app.getEmail(),
						app.getProductId(), cpid);
				if (isCancelled()) {
					result = TaskResult.CANCELLED;
				} else {
					if (!StringUtil.isEmpty(version)) {
						if (!StringUtil.isEmpty(ver)) {
							if (!ver.equals(version)) {
								// Versions are compared as dot-separated parts and need at least
								// three parts. A change in part 1 clears the word rows, part 0
								// runs clearWordCheckPointByCpid, and part 2 deletes the audio
								// folder. Example: 1.2.3 to 1.3.3 clears only the word rows, and
								// 1.3.3 is stored in either case.
								String[] exitVersions = ver.split("\\.");
								String[] newVersion = version.split("\\.");
								if (!exitVersions[1].equals(newVersion[1])) {
									mHelpDb.clearWordByCpid(cpid);
								}
								if (!exitVersions[0].equals(newVersion[0])) {
									mHelpDb.clearWordCheckPointByCpid(cpid);
								}
								if (!exitVersions[2].equals(newVersion[2])) {
									File file = new File(destination + cpid
											+ File.separator);
									if (file.exists()) {
										FileUtils.deleteDir(file);
									}
								}
								mHelpDb.updateCheckPointVersion(cpid, version);
								point.setVersion(version);
							}
						} else {
							mHelpDb.updateCheckPointVersion(cpid, version);
							point.setVersion(version);
						}
					}
					if (isCancelled()) {
						result = TaskResult.CANCELLED;
					} else {
						File directory = new File(destination + cpid
								+ File.separator);
						if (directory.exists()) {
							getVoiceStatus = 1;
						} else {
							getVoiceStatus = 0;
						}
						if (isCancelled()) {
							result = TaskResult.CANCELLED;
						} else {
							String laguage = MyApplication.getInstance().getLanguage();
							wordItems = mHelpDb.queryWordByLanguageAndCpid(
									MyApplication.getInstance().getUid(), cpid,
									laguage, bid);
							if (wordItems == null || wordItems.size() == 0) {
								getWordStatus = 0;
							} else {
								getWordStatus = 1;
							}
							if (isCancelled()) {
								result = TaskResult.CANCELLED;
							} else {
								result = TaskResult.OK;
							}
						}
					}
				}
			}
			return result;
		}

	}

	/**
	 * Off the UI thread, recomputes one checkpoint's progress and both word counts. It then
	 * updates the bar, that tile's progress and the adapter.
	 */
	private class getSinglePro extends AsyncTask<Void, Void, Float> {

		private int currentItem = 0;

		public getSinglePro(int currentItem) {
			this.currentItem = currentItem;
		}

		@Override
		protected Float doInBackground(Void... params) {
			WordDbManager wordDbManager = new WordDbManager();
			float result = 0f;
			String str = wordDbManager.selectCheckPointProgress(bid, points
					.get(currentItem).getCpid(), MyApplication.getInstance().getUid());
			// A null stored value leaves the progress at 0.
			if (str != null) {
				result = Float.valueOf(str);
			}
			currentNum = mHelpDb.getCourseWordCount(bid, bcid);
			conditionNum = mHelpDb.queryConditionCheckPointWordNum(
					String.valueOf(bid), MyApplication.getInstance().getUid());
			return result;
		}

		@Override
		protected void onPostExecute(Float result) {
			super.onPostExecute(result);
			if (currentNum != 0) {
				mProgressTxt.setText(conditionNum + "/" + currentNum);
				if (conditionNum != 0) {
					int percent = (int) (new BigDecimal(Float.valueOf(
							conditionNum).floatValue()
							/ currentNum).setScale(1, BigDecimal.ROUND_HALF_UP)
							.floatValue() * 100);
					mPb.setProgress(percent);
				}
			}
			points.get(currentItem).setProgress(result);
			initAdapter();
			getSingleProgressTask = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			getSingleProgressTask = null;
		}

	}

	/**
	 * Uploads words whose learnt status changed, queried with "1", and applies the learning state
	 * the server returns. Each record's Wid, Cpid, Rights, Wrongs and Status go into a WordItem,
	 * are written for the user, the counts are recomputed, and message 5 updates the bar. Empty
	 * records, bad JSON or an empty parsed list post message 4.
	 */
	private void sysWord() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				WordDbManager wordDbManager = new WordDbManager();
				// 查询学习状态有变动的单词
				List<WordItem> wordIs = wordDbManager
						.queryWordLearntInfoAlterStatus(MyApplication.getInstance().getUid(),
								"1");
				String laguage = MyApplication.getInstance().getLanguage();
				HashMap<String, String> sysWordMap = mService
						.syscWord(wordIs, MyApplication.getInstance().getEmail(),
								laguage, MyApplication.getInstance().getProductId(), bid);
				// A failed or non-empty "Success" response ends with message 4, which changes nothing.
				if (sysWordMap == null
						|| !StringUtil.isEmpty(sysWordMap.get("Success"))) {
					mHandler.sendEmptyMessage(4);
					return;
				}
				String record = sysWordMap.get("Records");
				if (StringUtil.isEmpty(record)) {
					mHandler.sendEmptyMessage(4);
				} else {
					List<WordItem> items = new ArrayList<WordItem>();
					try {
						// A missing key or wrong type in any record throws JSONException, which
						// discards the whole batch before anything is written.
						JSONArray jsonArr = new JSONArray(record);
						int size = jsonArr.length();
						for (int i = 0; i < size; i++) {
							JSONObject jsonObj = jsonArr.getJSONObject(i);
							WordItem item = new WordItem();
							item.setWid(jsonObj.getString("Wid"));
							item.setCpid(jsonObj.getString("Cpid"));
							item.setRights(jsonObj.getInt("Rights"));
							item.setWrongs(jsonObj.getInt("Wrongs"));
							item.setStatusPlace(jsonObj.getInt("Status"));
							items.add(item);
						}
						if (items != null && items.size() > 0) {
							wordDbManager.updateWordLearntInfoLists(items,
									MyApplication.getInstance().getUid());
							currentNum = mHelpDb.getCourseWordCount(bid, bcid);
							conditionNum = mHelpDb
									.queryConditionCheckPointWordNum(
											String.valueOf(bid),
											MyApplication.getInstance().getUid());
							mHandler.sendEmptyMessage(5);
						} else {
							mHandler.sendEmptyMessage(4);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(4);
					}
				}

			}
		});

	}
}
