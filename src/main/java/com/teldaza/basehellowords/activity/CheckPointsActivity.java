/*
 * Lists one course's check points as grouped cards with the user's word progress, and opens the
 * words of a chosen check point. Loading goes from the course (Intent extra or GetCourseTask) to
 * GetLocalCheckPoint, which checks the course version and reads the database into tempPoints. The
 * listener or mHandler then copies tempPoints into the static points list and builds the cards,
 * and syncCheckPoint and syncNewWord exchange progress with the server and report back by message
 * code. Opening a check point runs getLocalWordTask, then getWord for missing word text and
 * AsyncDownloadTask for missing media, with two status fields deciding which finisher opens
 * WordActivity. Worker threads write tempPoints, pointPros and the counters, which the main thread
 * reads in mHandler, and a broadcast receiver applies progress reported by the practice screens.
 */
package com.teldaza.basehellowords.activity;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.teldaza.basehellowords.adapter.CheckPointsCardAdapter;
import com.teldaza.basehellowords.adapter.WordParcticeAdapter;
import com.teldaza.basehellowords.adapter.WordParcticeCpAdapter;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.interfac.AbstractTaskCallback;
import com.teldaza.basehellowords.interfac.AsyncTaskCallback;
import com.teldaza.basehellowords.interfac.CheckPointItemClickCallback;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.pojo.CheckPointProgress;
import com.teldaza.basehellowords.pojo.Course;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.GetCourseTask;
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
import net.lingala.zip4j.model.FileHeader;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public statics bid, bcid and points are copied into WordPracticeActivity's fields wherever
 * they are set here, so screens started from this activity read the same course and list.
 */
@SuppressLint("HandlerLeak")
public class CheckPointsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Value 0 marks a plain tap in the card click callback and is the default "flag" extra in the
     * broadcast; other values mean a long press for the cards, or 1 (change of current check
     * point) for the broadcast.
     */
    public static final int NORMAL_CLICK_FLAG = 0;
    public static String bid;
    public static String bcid;
    private CourseService mService;
    /**
     * Filled in place after initView rather than replaced, because WordPracticeActivity.points
     * refers to the same list object; finish nulls only this field.
     */
    public static List<CheckPoint> points = null;
    /**
     * Staging list: worker threads fill it from the database or the server, and the main thread
     * copies it into points and sets it back to null. Null therefore means nothing is waiting to
     * be shown.
     */
    private List<CheckPoint> tempPoints = null;
    /**
     * Progress rows for the course, read by getLocalCheckPoints. syncCheckPoint sends the rows
     * with isChange 1 and compares the server's rows against this list, and it is set to null
     * after each sync.
     */
    private List<CheckPointProgress> pointPros;
    private WordParcticeCpAdapter mCpAdapter;
    private Course course;
    private GenericTask getLocalCheckPointTask;
    private AsyncDownloadTask downloadTask;
    private GenericTask getLocalWordTask;
    private WordParcticeAdapter mAdapter;
    private getSinglePro getSingleProgressTask;
    private RecyclerView cardContainer;
    private RecyclerView.LayoutManager mLayoutManager;
    private GetCourseTask getCourseTask;

    private ImageButton mHind, mBack, mWord, mSetting;
    private TextView mTitle;
    private CircleImageView mHeadImg;
    private TextView mNickNameTxt;
    private ProgressBar mPb;
    private TextView mProgressTxt;
    private Button mContinueStudy;
    private LinearLayout mMainLin, mLoadingLin;
    private Button mCreateProfileBtn;

    private Handler mHandler;
    private CourseDbManager mHelpDb;

    /**
     * cpid of the check point last studied. When it is empty there is no progress yet, and the
     * continue button starts at the first point.
     */
    private String currentCpid;
    /**
     * Index of currentCpid in points, -1 until it is resolved; getLocalWordTask, showDetails and
     * AsyncDownloadTask all read points at this index.
     */
    private int currentIndex = -1;
    private List<WordItem> wordItems = null;
    /**
     * Name of the zip written inside the check point folder; getLocalWordTask sets it before any
     * download can start.
     */
    private String fileName;
    /**
     * currentNum holds the course word count and conditionNum the count from
     * queryConditionCheckPointWordNum. Both are written on worker threads and shown as
     * "conditionNum/currentNum".
     */
    private int currentNum = 0;
    private int conditionNum = 0;
    private ProgressDialog mPDialog;
    private WordTestConstants constants;
    /**
     * Relative folder "bcid/bid" under the word pass root, set by getLocalWordTask and passed to
     * AsyncDownloadTask.
     */
    private String folderd;
    /**
     * Codes shared by the text and media steps: 0 missing locally, 1 found locally, 2 ready, 3
     * fetch failed or cancelled, 4 fetch running. A fetch that ends while the other status is not
     * 4 decides whether WordActivity opens.
     */
    private int wordTextDataStatus = 0;
    private int wordMediaDataStatus = 0;
    /**
     * Set by the loading dialog's cancel listener and reset by getLocalWords; the word listener
     * and the getWord thread check it so that nothing opens after a cancel.
     */
    private boolean getWordsTaskCanceled = false;
    private CheckPointsCardAdapter cardsAdapter;

    /**
     * 定义listener监听事件  ，在任务接收到消息回来触发onPostExecute，回来之后修改数据，实现定义的功能
     */
    private TaskListener getLocalCheckPointListener = new TaskAdapter() {

        @Override
        public String getName() {
            return null;
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                // A zero word count leaves the text and bar unchanged, which avoids dividing by
                // zero.
                if (0 != currentNum) {
                    mProgressTxt.setText(conditionNum + "/" + currentNum);
                    if (0 != conditionNum) {
                        // The ratio is rounded to one decimal before scaling, so the bar moves in
                        // steps of 10. For example, 3 of 7 words is 0.428…, which rounds to 0.4
                        // and shows as 40.
                        int percent = (int) (new BigDecimal(Float.valueOf(conditionNum) / currentNum).setScale(1,
                                BigDecimal.ROUND_HALF_UP).floatValue() * 100);
                        mPb.setProgress(percent);
                    }
                }
                // A non-empty tempPoints means the database already held check points, so they are
                // shown at once and both syncs start. Otherwise the list is fetched from the
                // server, which answers through message 0 or 1.
                if (tempPoints != null && tempPoints.size() > 0) {
                    mContinueStudy.setEnabled(true);
                    if (!StringUtil.isEmpty(currentCpid)) {
                        mContinueStudy.setText(R.string.word_p_keep_study);
                    } else {
                        mContinueStudy.setText(R.string.word_p_start_study);
                    }
                    points.clear();
                    points.addAll(tempPoints);
                    tempPoints = null;
                    fillingCheckPointsCards(course.getLocked());
                    clearDialog();
                    syncCheckPoint();// 学习id成功写入后，开始调用接口传递
                    syncNewWord();// 新词id成功写入后，开始掉
                    // 接口传递到服务器
                } else {
                    mContinueStudy.setEnabled(false);
                    // Released before the fetch starts, not after: the fetch fills it for message 1.
                    tempPoints = null;
                    getCheckPoint();
                }
            }
        }

    };

    /**
     * Runs after getLocalWordTask and uses the two status codes it set to either open the words at
     * once or start the fetches for the missing parts.
     */
    private TaskListener getLocalWordListener = new TaskAdapter() {

        @Override
        public String getName() {
            return null;
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (TaskResult.OK == result) {
                // Text and media were both found locally, so WordActivity opens directly.
                if (wordTextDataStatus == 1 && wordMediaDataStatus == 1) {
                    if (!getWordsTaskCanceled) {
                        clearDialog();
                        showDetails();
                    }
                } else {
                    if (!getWordsTaskCanceled) {
                        // 文字单词表为空
                        if (wordTextDataStatus == 0) {
                            // Set to running before getWord starts, so that a download finishing
                            // first leaves the decision to message 6 or 7.
                            wordTextDataStatus = 4;
                            if (HttpUtils.isNetworkValid(getBaseContext())) {
                                getWord(points.get(currentIndex).getCpid());
                            } else {
                                clearDialog();
                                UIUtils.showToast(getBaseContext(),
                                        getString(R.string.error_network_unavailable), Toast.LENGTH_LONG);
                            }

                        } else {
                            // Text found locally counts as ready, so the download's onPostExecute
                            // can open the screen when it ends.
                            wordTextDataStatus = 2;
                        }
                    }
                    if (!getWordsTaskCanceled) {
                        // 举例、语音、视频、单词文件夹为空
                        if (wordMediaDataStatus == 0) {

                            // Set to running so that message 7 leaves the decision to the
                            // download's onPostExecute.
                            wordMediaDataStatus = 4;
                            if (HttpUtils.isNetworkValid(getBaseContext())) {
                                downloadTask = new AsyncDownloadTask(folderd);
                                // The loading dialog closes because the download shows its own
                                // progress dialog.
                                clearDialog();
                                downloadTask.execute();
                            } else {
                                clearDialog();
                                UIUtils.showToast(getBaseContext(),
                                        getString(R.string.error_network_unavailable), Toast.LENGTH_LONG);
                            }
                        } else {
                            wordMediaDataStatus = 2;
                        }
                    }
                }

            }
        }
    };

    /**
     * Background step before a check point opens. It reconciles the stored check point version
     * with the server's, then reports through the two status fields whether media and word text
     * exist locally.
     */
    private class getLocalWordTask extends GenericTask {

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            // Reads points at currentIndex on the worker thread, so currentIndex must be set
            // before execute, as the card callback and the continue button do.
            CheckPoint point = points.get(currentIndex);
            String cpid = point.getCpid();
            String ver = point.getVersion();

            // The path is <external storage>/teldaZa/wordpass/<bcid>/<bid>/, with one folder per
            // checkpoint below it; clearBuffer builds the same path.
            folderd = bcid + "/" + bid;
            String destination = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/teldaZa/wordpass/" + folderd + File.separator;

            constants.setCurrentDestination(destination);
            constants.setCpid(cpid);
            fileName = "data.zip";

            // The isCancelled checks between slow steps let the dialog's cancel stop the task
            // before it changes more data; the listener acts only on OK.
            if (isCancelled()) {
                return TaskResult.CANCELLED;
            }
            if (mHelpDb == null) {
                mHelpDb = new CourseDbManager();
            }
            MyApplication app = MyApplication.getInstance();
            String version = mService.getCpidVersion(app.getEmail(), app.getProductId(), cpid);
            if (isCancelled()) {
                return TaskResult.CANCELLED;
            }
            if (!StringUtil.isEmpty(version)) {
                if (!StringUtil.isEmpty(ver)) {
                    if (!ver.equals(version)) {
                        // Versions are compared part by part, and both need at least three
                        // dot-separated parts, since fewer throws ArrayIndexOutOfBoundsException.
                        // Part 0 clears the word check point records, part 1 the words, and part 2
                        // deletes the media folder. For example, 1.2.3 to 1.3.3 clears only the
                        // words.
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
                        // The new version is stored in both the database and the in-memory point,
                        // so the next open finds them equal and clears nothing.
                        mHelpDb.updateCheckPointVersion(cpid, version);
                        point.setVersion(version);
                    }
                } else {
                    // When no version is stored yet, the server's version is recorded without
                    // clearing anything.
                    mHelpDb.updateCheckPointVersion(cpid, version);
                    point.setVersion(version);
                }
            }
            if (isCancelled()) {
                return TaskResult.CANCELLED;
            }
            // Media counts as present whenever the folder exists; its contents are not checked.
            File directory = new File(destination + cpid + File.separator);
            if (directory.exists()) {
                wordMediaDataStatus = 1;
            } else {
                wordMediaDataStatus = 0;
            }
            if (isCancelled()) {
                return TaskResult.CANCELLED;
            }
            String language = MyApplication.getInstance().getLanguage();
            // The word text lookup is keyed by user, cpid, language and bid, so a change of
            // language also counts as missing text.
            wordItems = mHelpDb.queryWordByLanguageAndCpid(MyApplication.getInstance().getUid(), cpid, language, bid);
            if (wordItems == null || wordItems.size() == 0) {
                wordTextDataStatus = 0;
            } else {
                wordTextDataStatus = 1;
            }
            return isCancelled() ? TaskResult.CANCELLED : TaskResult.OK;
        }

    }

    /**
     * Course-level check: compares the bid version with the server and clears stored check points
     * when it changed, then reads the user's latest check point and the local lists into fields.
     */
    private class GetLocalCheckPoint extends GenericTask {

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                String ver = params[0].getString("version");
                if (mHelpDb == null) {
                    mHelpDb = new CourseDbManager();
                }
                MyApplication app = MyApplication.getInstance();
                String version = mService.getBidVersion(app.getEmail(), app.getProductId(), bid);
                if (!StringUtil.isEmpty(version)) {
                    if (!StringUtil.isEmpty(ver)) {
                        // Any difference in the version string, not only in one part, runs
                        // clearCheckPointByBid for the whole course.
                        if (!version.equals(ver)) {
                            mHelpDb.clearCheckPointByBid(bid);
                            mHelpDb.updateCourseCategoryVersion(bid, version);
                        }
                    } else {
                        mHelpDb.updateCourseCategoryVersion(bid, version);
                    }
                }
                // currentCpid is read before getLocalCheckPoints so that its index can be resolved
                // there.
                currentCpid = mHelpDb.queryUserLaterProgress(bid, MyApplication.getInstance().getUid(), bcid);
                getLocalCheckPoints();
                return TaskResult.OK;
            } catch (HttpException e) {
                e.printStackTrace();
                return TaskResult.FAILED;
            }
        }

    }

    private BroadcastReceiver mWordRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.hs.wordParctice".equals(action)) {
                // A missing flag counts as a plain progress refresh for the given index; flags
                // other than 0 and 1 are ignored.
                int flag = intent.getIntExtra("flag", NORMAL_CLICK_FLAG);
                switch (flag) {
                    case NORMAL_CLICK_FLAG:
                        int currentCheckPoint = intent.getIntExtra("currentCheckPoint", 0);
                        getSingleProgress(currentCheckPoint);
                        break;
                    case 1:
                        // The index comes from constants, where showDetails stored it, and is
                        // turned into a cpid and back into an index. The loop finds the same index
                        // unless ids repeat.
                        currentCpid = points.get(constants.getCurrentCheckPoint()).getCpid();
                        mContinueStudy.setEnabled(true);
                        if (StringUtil.isNotEmpty(currentCpid)) {
                            int size = points.size();
                            for (int i = 0; i < size; i++) {
                                if (points.get(i).getCpid().equals(currentCpid)) {
                                    currentIndex = i;
                                    break;
                                }
                            }
                        }
                        break;
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_points_activity);
        initView();
        initData();
        initListener();
        initHandler();
    }

    /**
     * Reads the course from a Serializable extra. Without it, the course is loaded through
     * GetCourseTask, and taskCallback finishes the same setup.
     */
    private void initData() {
        course = (Course) getIntent().getSerializableExtra("course");
        if (course != null) {
            bid = WordPracticeActivity.bid = course.getBid();
            bcid = WordPracticeActivity.bcid = course.getBcid();
            constants = WordTestConstants.getInstance();
            constants.setLocked(course.getLocked());
            constants.setWordShow(course.getShow());
            mTitle.setText(course.getName());
            getLocalCheckPoint(course.getVersion());
        } else {
            // The new-word button stays inert until taskCallback has a course and bid.
            mWord.setClickable(false);
            mTitle.setText(R.string.local_main_hsk);
            constants = WordTestConstants.getInstance();
            getCourse();
        }
    }

    private void getCourse() {
        // A dialog already showing is reused, so repeated retries do not stack dialogs.
        if (null == mDialog || !mDialog.isShowing()) {
            mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.xlistview_header_hint_loading), true,
                    false, null);
            mDialog.show();
        }
        if (getCourseTask != null && getCourseTask.getStatus() == AsyncTask.Status.RUNNING) {
            getCourseTask.cancel(true);
        }
        // bcid is whatever the static field holds at this point, since initData does not set it on
        // this path.
        getCourseTask = new GetCourseTask(bcid);
        getCourseTask.setmCallback(taskCallback);
        getCourseTask.execute();
    }

    @Override
    protected void initView() {
        cardContainer = (RecyclerView) findViewById(R.id.rv_checkpoint_card_container);
        cardContainer.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        cardContainer.setLayoutManager(mLayoutManager);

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

        // Guests (isGuest 1) see the record area without the create-profile button, and registered
        // users the reverse; onActivityResult repeats this after registration.
        if (1 == MyApplication.getInstance().getIsGuest()) {
            findViewById(R.id.word_parctice_recode_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.word_parctice_create_profile).setVisibility(View.GONE);
        } else {
            findViewById(R.id.word_parctice_recode_lin).setVisibility(View.GONE);
            findViewById(R.id.word_parctice_create_profile).setVisibility(View.VISIBLE);
        }

        mWord.setImageResource(R.drawable.new_word);
        mWord.setVisibility(View.VISIBLE);
        mHind.setVisibility(View.INVISIBLE);
        // A categoryFlag of 0 hides the button that returns to course selection.
        if (MyApplication.getInstance().getCategoryFlag() == 0) {
            mBack.setVisibility(View.INVISIBLE);
        }
        // points is static and recreated for each instance; finish sets it back to null. The
        // screens opened from here read WordPracticeActivity's statics, so they share the values.
        points = WordPracticeActivity.points = new ArrayList<CheckPoint>();
        mService = new CourseService();
        mNickNameTxt.setText(UserInfoUtil.getInstance(this).getNikeName());
        MyApplication.getInstance().getImageLoader()
                .displayImage(UserInfoUtil.getInstance(this).getPicture(), mHeadImg,
                        ImageLoderUtil.getImageOptions(R.drawable.list_default_img));
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter("com.hs.wordParctice");
        registerReceiver(mWordRefreshReceiver, filter);
    }

    /**
     * Splits points into runs of Constants.CP_PER_GROUP, one per card; with a group size of 10, 23
     * points give 10, 10 and 3. Each point records its index in points. Returns null for a null or
     * empty list, which makes fillingCheckPointsCards do nothing.
     */
    private List groupCheckPoints() {
        ArrayList groupedPoints = null;
        if (points != null && points.size() != 0) {
            groupedPoints = new ArrayList();
            int size = Constants.CP_PER_GROUP;
            List<CheckPoint> groupItem = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                // A full group is flushed before the next item is added, so the last group,
                // possibly short, is added after the loop.
                if (size == groupItem.size()) {
                    groupedPoints.add(groupItem);
                    groupItem = new ArrayList<>();
                }
                points.get(i).setPositionBeforeGrouped(i);
                groupItem.add(points.get(i));
            }
            groupedPoints.add(groupItem);
        }
        return groupedPoints;
    }

    /**
     * Builds the adapter once with the grouped list. Later calls only redraw and do not pass the
     * new grouping, which is why messages 1 and 3 set cardsAdapter to null first.
     */
    private void fillingCheckPointsCards(int locked) {
        List dataSet = groupCheckPoints();
        if (dataSet != null) {
            if (cardsAdapter == null) {
                cardsAdapter = new CheckPointsCardAdapter(dataSet, locked, getBaseContext());
                cardsAdapter.setClickCallback(new CheckPointItemClickCallback() {

                    @Override
                    public void itemClicked(int flag, int position) {
                        // getLocalWords and onItemLongClick both use position as an index into
                        // points.
                        if (flag == NORMAL_CLICK_FLAG) {
                            CheckPointsActivity.this.currentIndex = position;
                            getLocalWords();
                        } else {
                            CheckPointsActivity.this.onItemLongClick(position);
                        }
                    }
                });
                cardContainer.setAdapter(cardsAdapter);
            } else {
                cardsAdapter.notifyDataSetChanged();
            }
        }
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

    /**
     * Starts opening the check point at currentIndex. The loading dialog is cancelable, and
     * cancelling it stops the task and sets getWordsTaskCanceled, which the later fetch steps
     * check.
     */
    public void getLocalWords() {
        getWordsTaskCanceled = false;
        getLocalWordTask = new getLocalWordTask();
        getLocalWordTask.setListener(getLocalWordListener);

        mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.xlistview_header_hint_loading), true,
                false, getLocalWordTask);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (getLocalWordTask != null) {
                    getLocalWordTask.cancel(true);
                }
                getWordsTaskCanceled = true;
            }
        });
        mDialog.show();

        getLocalWordTask.execute();

    }

    @SuppressLint("NewApi")
    private void getLocalCheckPoint(String version) {
        getLocalCheckPointTask = new GetLocalCheckPoint();
        getLocalCheckPointTask.setListener(getLocalCheckPointListener);
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.xlistview_header_hint_loading), true,
                    false, null);
            mDialog.show();
        }
        TaskParams params = new TaskParams();
        params.put("version", version);
        getLocalCheckPointTask.execute(params);
    }

    /**
     * Uploads words whose learnt info has alter status "1", applies the server's word records
     * locally and refreshes the counters. Runs on the thread pool and reports with message 5 when
     * counts changed or 4 when there is nothing to show.
     */
    private void syncNewWord() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                WordDbManager wordDbManager = new WordDbManager();
                List<WordItem> wordIs = wordDbManager.queryWordLearntInfoAlterStatus(MyApplication.getInstance()
                        .getUid(), "1");
                String laguage = MyApplication.getInstance().getLanguage();
                HashMap<String, String> syncNewWordMap = mService.syscWord(wordIs,
                        MyApplication.getInstance().getEmail(), laguage, MyApplication.getInstance().getProductId(),
                        bid);
                // Records are read only when the response's Success entry is empty; a null
                // response or any other Success value ends in message 4.
                if (syncNewWordMap != null && StringUtil.isEmpty(syncNewWordMap.get("Success"))) {
                    String record = syncNewWordMap.get("Records");
                    if (!StringUtil.isEmpty(record)) {
                        List<WordItem> items = new ArrayList<>();
                        try {
                            JSONArray jsonArr = new JSONArray(record);
                            int size = jsonArr.length();
                            // Each record must carry Wid, Cpid, Rights, Wrongs and Status. A
                            // missing key throws JSONException, which skips the update and falls
                            // through to message 4.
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
                                wordDbManager.updateWordLearntInfoLists(items, MyApplication.getInstance().getUid());
                                currentNum = mHelpDb.getCourseWordCount(bid, bcid);
                                conditionNum = mHelpDb.queryConditionCheckPointWordNum(String.valueOf(bid),
                                        MyApplication.getInstance().getUid());
                                mHandler.sendEmptyMessage(5);
                            } else {
                                mHandler.sendEmptyMessage(4);
                            }
                            // The return skips the trailing message 4 once message 4 or 5 has been
                            // sent.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    mHandler.sendEmptyMessage(4);
                } else {
                    mHandler.sendEmptyMessage(4);
                }
            }
        });
    }

    /**
     * Fetches the course's check points from the server into tempPoints and reconciles them with
     * the database. Sends message 1 to show the result, or message 0 when the shown list stays.
     */
    private void getCheckPoint() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                String laguage = MyApplication.getInstance().getLanguage();
                HashMap<String, String> resultMap = mService.getCheckPoint(MyApplication.getInstance().getEmail(),
                        laguage, MyApplication.getInstance().getProductId(), bid);
                if (resultMap == null) {
                    mHandler.sendEmptyMessage(0);
                } else {
                    // Success is parsed as a boolean here, whereas the sync calls test for an
                    // empty Success entry.
                    boolean Success = Boolean.valueOf(resultMap.get("Success"));
                    if (Success) {
                        String record = resultMap.get("Records");
                        if (StringUtil.isEmpty(record)) {
                            mHandler.sendEmptyMessage(0);
                            return;
                        }
                        Gson gson = new Gson();
                        tempPoints = gson.fromJson(record.toString(), new TypeToken<List<CheckPoint>>() {
                        }.getType());
                        if (tempPoints != null && tempPoints.size() > 0) {
                            if (null == mHelpDb) {
                                mHelpDb = new CourseDbManager();
                            }
                            // On the first load for this course, every server point is stored and
                            // then read back through getLocalCheckPoints, so tempPoints carries
                            // local progress.
                            if (points != null && points.size() == 0) {
                                mHelpDb.insertCheckPoints(tempPoints, laguage);
                                getLocalCheckPoints();
                            } else {
                                // Differing counts make changeCheckPoint add or delete rows and
                                // the list is reloaded. Equal counts count as unchanged, so
                                // message 0 keeps the shown list and only runs the syncs.
                                boolean change = changeCheckPoint();
                                if (change) {
                                    mHandler.sendEmptyMessage(0);
                                    return;
                                }
                                getLocalCheckPoints();
                            }
                        }
                    } else {
                        if (null == mHelpDb) {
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
     * Sends changed progress rows (isChange 1), or null when none changed, and merges the server's
     * rows back. Reports message 3 when rows were written and read again, and message 2 otherwise,
     * including after any exception.
     */
    private void syncCheckPoint() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    List<CheckPointProgress> pros = new ArrayList<>();
                    if (pointPros != null && pointPros.size() > 0) {
                        for (CheckPointProgress checkPoint : pointPros) {
                            if (checkPoint.getIsChange() == 1) {
                                pros.add(checkPoint);
                            }
                        }
                    }
                    String laguage = MyApplication.getInstance().getLanguage();
                    HashMap<String, String> proResultMap = mService.syscCheckPoint(pros.size() > 0 ? pros : null,
                            MyApplication.getInstance().getEmail(), laguage, MyApplication.getInstance().getProductId(),
                            bid);
                    if (proResultMap != null && StringUtil.isEmpty(proResultMap.get("Success"))) {
                        String record = proResultMap.get("Records");
                        if (!StringUtil.isEmpty(record)) {
                            Gson gson = new Gson();
                            List<CheckPointProgress> tempPointsp = gson.fromJson(record.toString(),
                                    new TypeToken<List<CheckPointProgress>>() {
                                    }.getType());
                            // Runs only when rows were sent and the server answered with records.
                            if (pros.size() > 0) {
                                mHelpDb.updateCheckPointTable(bid, MyApplication.getInstance().getUid());
                            }

                            // The merge runs only when the server row count differs from the local
                            // count. For example, 8 local rows against 10 from the server go to
                            // setCheckPointProgress, while 10 against 10 go straight to message 2.
                            if (tempPointsp != null && tempPointsp.size() > 0 && pointPros != null
                                    && tempPointsp.size() != pointPros.size()) {
                                if (setCheckPointProgress(1, tempPointsp)) {
                                    // setCheckPointProgress nulled pointPros, so
                                    // getLocalCheckPoints reads pointPros and tempPoints again,
                                    // and message 3 shows them.
                                    getLocalCheckPoints();
                                    mHandler.sendEmptyMessage(3);
                                } else {
                                    mHandler.sendEmptyMessage(2);
                                }
                            } else {
                                mHandler.sendEmptyMessage(2);
                            }
                        } else {
                            mHandler.sendEmptyMessage(2);
                        }
                    } else {
                        mHandler.sendEmptyMessage(2);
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
        // constants.clear runs on every return to this screen, and the delayed call then
        // re-applies the continue mark without scrolling. constants is set in both initData
        // branches, which onCreate runs first.
        constants.clear();
        scrollToLastPosition(false);
    }

    /**
     * Called on worker threads and only writes fields: database check points into tempPoints,
     * progress rows into pointPros, and both counters. The main thread moves tempPoints into
     * points afterwards.
     */
    private void getLocalCheckPoints() {
        tempPoints = mHelpDb.queryCheckPointByBid(String.valueOf(bid), MyApplication.getInstance().getLanguage());
        pointPros = mHelpDb.queryCheckPointProgress(MyApplication.getInstance().getUid(), String.valueOf(bid));
        currentNum = mHelpDb.getCourseWordCount(bid, bcid);
        conditionNum = mHelpDb.queryConditionCheckPointWordNum(String.valueOf(bid),
                MyApplication.getInstance().getUid());
        // tempPoints is used without a null check, so queryCheckPointByBid must return a list.
        if (tempPoints.size() > 0) {
            if (pointPros != null && pointPros.size() > 0) {
                int pSize = tempPoints.size();
                int ppSize = pointPros.size();
                // Each progress row is matched to its point by cpid. A match copies progress and
                // isChange and sets status 1, which onItemLongClick accepts; points without a row
                // keep their stored values.
                for (int i = 0; i < ppSize; i++) {
                    String pCpid = pointPros.get(i).getCpid();
                    for (int j = 0; j < pSize; j++) {
                        CheckPoint cp = tempPoints.get(j);
                        if (pCpid.equals(cp.getCpid())) {
                            cp.setProgress(Float.valueOf(pointPros.get(i).getProgress()));
                            cp.setStatus(1);
                            cp.setIsChange(pointPros.get(i).getIsChange());
                        }
                    }
                }
            }
            boolean footprintChanged = false;
            // If currentCpid now sits at another index, the cards scroll to it; the first
            // resolution from -1 also counts as a move.
            if (StringUtil.isNotEmpty(currentCpid)) {
                int size = tempPoints.size();
                for (int i = 0; i < size; i++) {
                    if (tempPoints.get(i).getCpid().equals(currentCpid)) {
                        if (i != currentIndex) {
                            footprintChanged = true;
                        }
                        currentIndex = i;
                        break;
                    }
                }
            }
            if (footprintChanged) {
                scrollToLastPosition(true);
            }
        }
    }

    /**
     * Posted through mHandler with a 600 ms delay, so it runs on the main thread even when called
     * from a worker. Dividing currentIndex by 10 picks the card, so index 23 gives card 2.
     */
    private void scrollToLastPosition(final boolean needScroll) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (cardContainer != null) {
                    if (needScroll) {
                        int cardIndex = currentIndex / 10;
                        if (cardIndex < cardsAdapter.getItemCount()) {
                            cardContainer.smoothScrollToPosition(cardIndex);
                        }
                    }
                    // The continue mark is set whenever currentCpid is known, whether or not a
                    // scroll happened.
                    if (StringUtil.isNotEmpty(currentCpid)) {
                        cardsAdapter.setContinueCheckPoint(currentCpid);
                        cardsAdapter.notifyDataSetChanged();
                    }
                }

            }
        }, 600);
    }

    /**
     * Compares the shown points with the server list in tempPoints and adds or removes database
     * rows to match. Returns true only when both lists have the same size, and then no ids are
     * compared. Returns false after changing rows or when points is null.
     */
    private boolean changeCheckPoint() {
        boolean sameCount;
        if (points != null) {
            int p1Size = points.size();
            int p2Size = tempPoints.size();
            if (p1Size != p2Size) {
                // With more local points, each local cpid missing from the server list is deleted.
                // For example, 12 local against 10 from the server, with two ids gone, deletes
                // those two.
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
                    // With more server points, each server point whose cpid is not local is
                    // inserted in the current language.
                    for (int i = 0; i < p2Size; i++) {
                        String cpid = tempPoints.get(i).getCpid();
                        boolean result = true;
                        for (int j = 0; j < p1Size; j++) {
                            if (cpid.equals(points.get(j).getCpid())) {
                                result = false;
                            }
                        }
                        if (result) {
                            mHelpDb.insertSingleCheckPoint(tempPoints.get(i), MyApplication.getInstance().getLanguage());
                        }
                    }
                }
                sameCount = false;
            } else {
                sameCount = true;

            }
        } else {
            sameCount = false;
        }
        return sameCount;
    }

    /**
     * Locks on the base context, so two sync threads calling it run one after the other. Flag 0
     * copies progress from points into the matching tempPoints entries and returns true. Flag 1
     * writes each row of cps whose progress beats the local row for the same cpid, or that has no
     * local row. It returns whether anything was written and then sets pointPros to null.
     */
    private boolean setCheckPointProgress(int flag, List<CheckPointProgress> cps) {
        synchronized (getBaseContext()) {
            boolean updated;
            if (flag == 0) {
                if (points.size() > 0) {
                    int pSize = tempPoints.size();
                    int ppSize = points.size();
                    for (int i = 0; i < ppSize; i++) {
                        String pCpid = points.get(i).getCpid();
                        for (int j = 0; j < pSize; j++) {
                            CheckPoint cp = tempPoints.get(j);
                            if (pCpid.equals(cp.getCpid())) {
                                cp.setProgress(Float.valueOf(points.get(i).getProgress()));
                                cp.setStatus(1);
                            }
                        }
                    }
                }
                updated = true;
            } else {
                updated = false;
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
                            // For example, local 0.5 against server 0.8 writes 0.8, while local
                            // 0.8 against server 0.5 keeps the local row; equal values are not
                            // written.
                            if (cpFloat >= cppFloat) {
                                result = false;
                            }
                            break;
                        }
                    }
                    if (result) {
                        updated = true;
                        mHelpDb.updateOrInsertCheckPointProgress(cpp, MyApplication.getInstance().getUid());
                    }
                }
                pointPros = null;
            }
            return updated;
        }
    }

    /**
     * Passes the loaded words and the check point name to WordActivity, stores the course title
     * and check point index in shared state, then marks this check point as the one to continue.
     */
    public void showDetails() {
        constants.setCurrentCategory(0);
        Bundle bundle = new Bundle();
        bundle.putSerializable("wordItems", (Serializable) wordItems);
        bundle.putString("cpidName", points.get(currentIndex).getName());
        bundle.putString("bcid", bcid);
        // The course title goes into slot 0 of the shared Constants.CP_POSITION array.
        Constants.CP_POSITION[0] = mTitle.getText().toString();
        constants.setCurrentCheckPoint(currentIndex);
        startActivity(new Intent(getBaseContext(), WordActivity.class).putExtras(bundle));

        currentCpid = points.get(currentIndex).getCpid();
        mContinueStudy.setText(R.string.word_p_keep_study);

    }

    /**
     * Fetches a check point's words on a plain thread and stores them under the cpid and bid.
     * Sends message 7 on success, even when there are no records, or 6 on failure. Once
     * getWordsTaskCanceled is set, no message is sent.
     */
    private void getWord(final String cpid) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String laguage = MyApplication.getInstance().getLanguage();
                if (!getWordsTaskCanceled) {
                    HashMap<String, String> getWordMap = mService.getWord(cpid, MyApplication.getInstance().getEmail(),
                            laguage, MyApplication.getInstance().getProductId());
                    if (!getWordsTaskCanceled) {
                        // An empty Success entry counts as success here, the same test the sync
                        // calls use.
                        if (getWordMap != null && StringUtil.isEmpty(getWordMap.get("Success"))) {
                            if (!getWordsTaskCanceled) {
                                String record = getWordMap.get("Records");
                                if (!StringUtil.isEmpty(record)) {
                                    Gson gson = new Gson();
                                    // wordItems is replaced only when records exist; with no
                                    // records it keeps what getLocalWordTask read.
                                    wordItems = gson.fromJson(record.toString(), new TypeToken<List<WordItem>>() {
                                    }.getType());
                                    if (wordItems != null && wordItems.size() > 0) {
                                        if (null == mHelpDb) {
                                            mHelpDb = new CourseDbManager();
                                        }
                                        if (getWordsTaskCanceled) {
                                            return;
                                        }
                                        mHelpDb.insertWordItems(wordItems, cpid, bid);
                                    }
                                    if (!getWordsTaskCanceled) {
                                        mHandler.sendEmptyMessage(7);
                                    }
                                } else {
                                    if (!getWordsTaskCanceled) {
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
     * Recomputes one check point's progress and the course counters in the background, then
     * updates the bar and the matching point. getSingleProgressTask is nulled when the task
     * finishes or is cancelled, so the next request can start.
     */
    private class getSinglePro extends AsyncTask<Void, Void, Float> {
        private int currentItem = 0;

        public getSinglePro(int currentItem) {
            this.currentItem = currentItem;
        }

        @Override
        protected Float doInBackground(Void... params) {

            WordDbManager wordDbManager = new WordDbManager();
            String str = wordDbManager.selectCheckPointProgress(bid, points.get(currentItem).getCpid(), MyApplication
                    .getInstance().getUid());
            float result = 0.0f;
            // Missing stored progress reads as 0.0, and a non-numeric string throws
            // NumberFormatException.
            if (str != null) {
                result = Float.valueOf(str);
            }
            currentNum = mHelpDb.getCourseWordCount(bid, bcid);
            conditionNum = mHelpDb
                    .queryConditionCheckPointWordNum(String.valueOf(bid), MyApplication.getInstance().getUid());
            return result;
        }

        @Override
        protected void onPostExecute(Float result) {
            super.onPostExecute(result);
            if (0 != currentNum) {
                mProgressTxt.setText(conditionNum + "/" + currentNum);
                if (0 != conditionNum) {
                    int percent = (int) (new BigDecimal(Float.valueOf(conditionNum) / currentNum).setScale(1,
                            BigDecimal.ROUND_HALF_UP).floatValue() * 100);
                    mPb.setProgress(percent);
                }
            }
            points.get(currentItem).setProgress(result);
            getSingleProgressTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            getSingleProgressTask = null;
        }
    }

    private void getSingleProgress(int current) {
        // Requests that arrive while one task is running are dropped, not queued.
        if (getSingleProgressTask == null) {
            getSingleProgressTask = new getSinglePro(current);
            getSingleProgressTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWordRefreshReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the main area retries. With a known course it fetches the check points from the
        // server again; otherwise it loads the course.
        if (id == R.id.main) {
            if (course != null) {
                mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.xlistview_header_hint_loading),
                        true, false, null);
                mDialog.show();
                getCheckPoint();
            } else {
                getCourse();
            }
        } else if (id == R.id.topbar_left_hs) {
            // A categoryFlag of 1 returns to course selection and any other value to the category
            // list; both receive flag 1.
            if (MyApplication.getInstance().getCategoryFlag() == 1) {
                startActivity(new Intent(getBaseContext(), CourseSelectActivity.class).putExtra("flag", 1));
            } else {
                startActivity(new Intent(getBaseContext(), CourseCategoryActivity.class).putExtra("flag", 1));
            }
        } else if (id == R.id.topbar_right_word) {
            // Builds the same folder layout as getLocalWordTask. Category 1 here and 0 in
            // showDetails tell the shared constants which entry point was used.
            String folderd = bcid + "/" + bid;
            String destination = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/teldaZa/wordpass/" + folderd + File.separator;
            constants.setCurrentDestination(destination);
            constants.setCurrentCategory(1);
            startActivity(new Intent(getBaseContext(), NewWordActivity.class).putExtra("bid", bid));
        } else if (id == R.id.word_parctice_continue_study) {
            // With a known currentCpid the matching point opens, and if it is no longer in points
            // nothing happens. Without one, study starts at index 0, which needs a non-empty
            // points.
            if (!StringUtil.isEmpty(currentCpid)) {
                int size = points.size();
                for (int i = 0; i < size; i++) {
                    if (points.get(i).getCpid().equals(currentCpid)) {
                        currentIndex = i;
                        getLocalWords();
                        break;
                    }
                }
            } else {
                currentCpid = points.get(0).getCpid();
                currentIndex = 0;
                getLocalWords();
            }
        } else if (id == R.id.topbar_right_settings) {
            startActivity(new Intent(getBaseContext(), SettingActivity.class));
        } else if (id == R.id.word_parctice_create_profile) {
            // Request code 0 is handled in onActivityResult.
            startActivityForResult(new Intent(getBaseContext(), GuestRegisterActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK acts. course must be set here, because its name and version are read.
        if (Activity.RESULT_OK == resultCode) {
            if (null == mDialog || !mDialog.isShowing()) {
                mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.xlistview_header_hint_loading),
                        true, false, null);
                mDialog.show();
            }
            switch (requestCode) {
                case 0:
                    if (1 == MyApplication.getInstance().getIsGuest()) {
                        findViewById(R.id.word_parctice_recode_lin).setVisibility(View.VISIBLE);
                        findViewById(R.id.word_parctice_create_profile).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.word_parctice_recode_lin).setVisibility(View.GONE);
                        findViewById(R.id.word_parctice_create_profile).setVisibility(View.VISIBLE);
                    }
                    mTitle.setText(course.getName());
                    mNickNameTxt.setText(UserInfoUtil.getInstance(this).getNikeName());
                    MyApplication
                            .getInstance()
                            .getImageLoader()
                            .displayImage(UserInfoUtil.getInstance(this).getPicture(), mHeadImg,
                                    ImageLoderUtil.getImageOptions(R.drawable.list_default_img));
                    getLocalCheckPoint(course.getVersion());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // Only this class's static is nulled; WordPracticeActivity.points still refers to the
        // list.
        super.finish();
        points = null;
    }

    /**
     * Downloads the check point's media zip, unpacks it into the check point folder and deletes
     * the zip, showing progress in kilobytes. The result is a byte count, 0 for a failed download
     * or -1 for a failed unpack, which onPostExecute and showErrorMsg turn into messages.
     */
    public class AsyncDownloadTask extends AsyncTask<Void, Integer, Long> {

        /**
         * Cleared by the dialog's cancel, so the copy loop stops before the next chunk and
         * extraction is skipped.
         */
        private boolean notCanceled = true;

        public AsyncDownloadTask(String _folder) {
            mPDialog = new ProgressDialog(CheckPointsActivity.this);
            mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPDialog.setProgress(0);
            // Stays at max 1 until downloadFile learns the size.
            mPDialog.setMax(1);
            mPDialog.setCanceledOnTouchOutside(false);
            mPDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The first back press is consumed, so back does not close the dialog;
                    // cancelling goes through the Cancel button's dialog cancel.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            mPDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (null != mPDialog && null != mPDialog)
                                mPDialog.cancel();
                        }
                    });

            mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    // Status 3 tells message 7, if it arrives later, to show an error instead of
                    // the words.
                    wordMediaDataStatus = 3;
                    AsyncDownloadTask.this.cancel(true);
                    notCanceled = false;
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // Delete any existing files so a fresh copy is downloaded
            deleteFile();

            if (null != mPDialog) {
                mPDialog.show();
                setNumberFormat();
            }
        }

        /**
         * Removes the check point folder and its copy under temp. Called before a download, after
         * a failure and on cancel.
         */
        private void deleteFile() {
            File file = new File(constants.getCurrentDestination() + constants.getCpid() + File.separator);
            if (file.exists()) {
                FileUtils.deleteDir(file);
            }
            File tfile = new File(constants.getCurrentDestination() + "temp" + File.separator + constants.getCpid()
                    + File.separator);
            if (tfile.exists()) {
                FileUtils.deleteDir(tfile);
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            if (isCancelled()) {
                return 1L; // not error
            }
            String laguage = MyApplication.getInstance().getLanguage();
            // The server path is "data/<bid>/<cpid>.zip", which getRealDownloadUrl resolves into
            // the URL that is fetched.
            String data = "data/" + bid + "/" + points.get(currentIndex).getCpid() + ".zip";
            String realUrl = mService.getRealDownloadUrl(MyApplication.getInstance().getEmail(), laguage,
                    MyApplication.getInstance().getProductId(), data);
            if (realUrl == null) {
                return 0L;
            }
            long totalSize = downloadFile(realUrl);
            if (totalSize == 0) {
                return totalSize;
            }
            if (notCanceled) {
                boolean result = extractFile();

                if (!result)
                    return -1L;
            }
            return totalSize;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mPDialog != null && mPDialog.isShowing()) {
                mPDialog.dismiss();
                mPDialog = null;
            }
            // A result of 0 (download failed) or -1 (unpack failed) selects the text in
            // showErrorMsg, and the partial files are removed.
            if(result <= 0L) {
            	wordMediaDataStatus = 3;
            	deleteFile();
            	showErrorMsg(result);
            } else if(isCancelled()) {
            	wordMediaDataStatus = 3;
            	deleteFile();
            } else {
            	wordMediaDataStatus = 2;
                // While the text fetch is still running (4), nothing is shown here and message 7
                // decides. Text that is ready (2) opens the screen now, and any other status, such
                // as 3 from message 6, shows an error.
                if (wordTextDataStatus != 4) {
                    if (wordTextDataStatus == 2) {
                        showDetails();
                    } else {
                        showErrorMsg(1L);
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
            if (null != mPDialog) {
                // Two values mark the start and carry the content length; a single value is the
                // number of kilobytes copied so far.
                if (values.length > 1) {
                    int contentLength = values[1];
                    if (contentLength == -1) {
                        mPDialog.setIndeterminate(true);
                    }
                } else {
                    mPDialog.setProgress(values[0].intValue());
                }
            }
        }

        /**
         * Returns the bytes written, or 0 when the size is unknown or any IOException occurs,
         * because bytesCopied is assigned only after copy returns.
         */
        private long downloadFile(String urlStr) {
            int bytesCopied = 0;
            File folder = new File(constants.getCurrentDestination() + constants.getCpid());
            try {
                URL mUrl = new URL(urlStr);
                URLConnection connection = mUrl.openConnection();
                int length = connection.getContentLength();
                if (length == -1) {

                    return bytesCopied;
                }
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (null != mPDialog) {
                    // Progress is counted in kilobytes, so 2,500,000 bytes sets max to 2441.
                    mPDialog.setMax(length / 1024);
                }
                // Opened before the file, so a failed request leaves no stream open.
                InputStream iStream = connection.getInputStream();
                OutputStream oStream = new FileOutputStream(constants.getCurrentDestination() + constants.getCpid()
                        + File.separator + fileName);
                publishProgress(0, length);
                bytesCopied = copy(iStream, oStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bytesCopied;
        }

        /**
         * The zip is deleted in finally whether unpacking worked or not. A ZipException also
         * removes the partly filled folder and returns false.
         */
        private boolean extractFile() {
            String zipFileName = constants.getCurrentDestination() + constants.getCpid() + File.separator + fileName;
            try {
                ZipFile zipFile = new ZipFile(zipFileName);
                String extractDir = constants.getCurrentDestination() + constants.getCpid() + File.separator;
                checkEntryPaths(zipFile, extractDir);
                zipFile.extractAll(extractDir);
            } catch (ZipException e) {
                e.printStackTrace();
                File file = new File(constants.getCurrentDestination() + constants.getCpid() + File.separator);
                if (file.exists()) {
                    FileUtils.deleteDir(file);
                }
                return false;
            } finally {
                new File(zipFileName).delete();
            }
            return true;
        }

        /**
         * Rejects the archive before extractAll when any entry resolves outside destPath. A
         * separator is appended to both sides so that a sibling such as /x/ab does not pass for
         * /x/a/, while an entry resolving to the folder itself does. Canonical path errors become
         * ZipException, so extractFile handles them the same way.
         */
        private void checkEntryPaths(ZipFile zipFile, String destPath) throws ZipException {
            List headers = zipFile.getFileHeaders();
            if (headers == null) {
                return;
            }
            try {
                String base = new File(destPath).getCanonicalPath() + File.separator;
                for (Object header : headers) {
                    String name = ((FileHeader) header).getFileName();
                    String target = new File(destPath, name).getCanonicalPath();
                    if (!(target + File.separator).startsWith(base)) {
                        throw new ZipException("entry outside target directory: " + name);
                    }
                }
            } catch (IOException e) {
                throw new ZipException(e);
            }
        }

        /**
         * Copies in 8 KB chunks while notCanceled and publishes the total in kilobytes after each
         * chunk; for example, 20,000 bytes copied publishes 19. Both streams close in finally and
         * close errors are only printed; a read or write error is rethrown after that.
         */
        private int copy(InputStream input, OutputStream output) throws IOException {
            byte[] buffer = new byte[8 * 1024];

            BufferedInputStream in = new BufferedInputStream(input, 8 * 1024);
            BufferedOutputStream out = new BufferedOutputStream(output, 8 * 1024);

            int count = 0, n = 0;
            try {
                while (notCanceled) {
                    n = in.read(buffer, 0, buffer.length);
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
                mPDialog.setProgressNumberFormat("%1d kb/%2d kb");
            }
        }
    }

    /**
     * A value of -1 means unpacking failed; 0, 1 and every other value show the download error.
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
        // Back never returns to the previous screen here; it goes through exit's double-press
        // check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The main-thread end point for worker results. Message 0 keeps the shown list, 1 shows a
     * server list, 2 and 3 end a progress sync without or with changes, 4 and 5 end a word sync
     * without or with new counts, and 6 and 7 end a word fetch that failed or succeeded.
     */
    private void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // An empty list shows mLoadingLin and a network toast; otherwise the syncs
                        // start for the list already shown.
                        if (points.size() == 0) {
                            mLoadingLin.setVisibility(View.VISIBLE);
                        }
                        clearDialog();
                        if (points != null && points.size() > 0) {
                            syncCheckPoint();// 学习id成功写入后，开始调用接口传递
                            syncNewWord();// 新词id成功写入后，开始掉
                            // 接口传递到服务器
                        } else {
                            UIUtils.showToast(getBaseContext(), getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
                        }
                        break;
                    case 1:
                        if (points != null) {
                            points.clear();
                            if (tempPoints != null && tempPoints.size() > 0) {
                                mContinueStudy.setEnabled(true);
                                if (!StringUtil.isEmpty(currentCpid)) {
                                    mContinueStudy.setText(R.string.word_p_keep_study);
                                } else {
                                    mContinueStudy.setText(R.string.word_p_start_study);
                                }
                                points.addAll(tempPoints);
                                // A reload binds the cards to the new list; the continue mark follows.
                                cardsAdapter = null;
                                fillingCheckPointsCards(course.getLocked());
                                scrollToLastPosition(false);
                            }
                        }
                        mLoadingLin.setVisibility(View.GONE);
                        clearDialog();
                        tempPoints = null;
                        // Started after the list is released, so a progress sync's merge is kept for message 3.
                        syncCheckPoint();// 学习id成功写入后，开始调用接口传递
                        syncNewWord();// 新词id成功写入后，开始掉
                        // 接口传递到服务器
                        break;
                    case 2:
                        // The progress sync changed nothing locally, so the staged lists are only
                        // released.
                        tempPoints = null;
                        pointPros = null;
                        break;
                    case 3:
                        if (0 != currentNum) {
                            mProgressTxt.setText(conditionNum + "/" + currentNum);
                            if (0 != conditionNum) {
                                int percent = (int) (new BigDecimal(Float.valueOf(conditionNum) / currentNum).setScale(1,
                                        BigDecimal.ROUND_HALF_UP).floatValue() * 100);
                                mPb.setProgress(percent);
                            }
                        }
                        if (points != null && tempPoints != null && tempPoints.size() > 0) {
                            points.clear();
                            points.addAll(tempPoints);
                            // The cards are bound again to the merged points; the continue mark follows.
                            cardsAdapter = null;
                            fillingCheckPointsCards(course.getLocked());
                            scrollToLastPosition(false);
                        }
                        tempPoints = null;
                        pointPros = null;
                        break;
                    case 4:
                        break;
                    case 5:
                        if (0 != currentNum) {
                            mProgressTxt.setText(conditionNum + "/" + currentNum);
                            if (0 != conditionNum) {
                                int percent = (int) (new BigDecimal(Float.valueOf(conditionNum) / currentNum).setScale(1,
                                        BigDecimal.ROUND_HALF_UP).floatValue() * 100);
                                mPb.setProgress(percent);
                            }
                        }
                        break;
                    case 6:
                        clearDialog();
                        wordTextDataStatus = 3;
                        if (wordMediaDataStatus != 4) {
                            showErrorMsg(1L);
                        }

                        break;
                    case 7:
                        clearDialog();
                        wordTextDataStatus = 2;
                        // After a cancel nothing opens. While media is still downloading,
                        // AsyncDownloadTask.onPostExecute decides instead.
                        if (getWordsTaskCanceled || wordMediaDataStatus == 4) {
                            break;
                        }
                        if (wordMediaDataStatus == 2) {
                            // Closes the download dialog in case it is still showing.
                            if (mPDialog != null) {
                                mPDialog.dismiss();
                            }
                            showDetails();
                        } else {
                            showErrorMsg(1L);
                        }
                        break;

                }
            }

        };
    }

    /**
     * Offers to clear a check point's cache only for the first point, a point with progress
     * (status 1), or any point when the course is unlocked (0).
     */
    private void onItemLongClick(int position) {
        final CheckPoint checkPoint = points.get(position);
        if (position == 0 || checkPoint.getStatus() == 1 || course.getLocked() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The check point name is appended after a dash only when it is not empty.
            dialog.setMessage(getString(R.string.clear_buffer)
                    + (StringUtil.isNotEmpty(checkPoint.getName()) ? "-" + checkPoint.getName() : ""));
            dialog.setPositiveButton(R.string.btn_confirm,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearBuffer(checkPoint);
                        }
                    });
            dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            dialog.show();
        }
    }

    /**
     * Deletes the check point folder and its word check point records on the thread pool, then
     * confirms on the main thread. The in-memory progress and version of the point stay as they
     * are.
     */
    private void clearBuffer(final CheckPoint checkPoint) {
        if (null == mDialog || !mDialog.isShowing()) {
            mDialog = LoadingDialogUtil.getLoadingDialog(this, null, true, false, null);
            mDialog.show();
        }
        ThreadPoolUtil.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                String cpid = checkPoint.getCpid();
                String destination = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/teldaZa/wordpass/" + bcid + "/" + bid + File.separator;
                File file = new File(destination + cpid + File.separator);
                if (file.exists()) {
                    FileUtils.deleteDir(file);
                }
                if (mHelpDb == null) {
                    mHelpDb = new CourseDbManager();
                }
                mHelpDb.clearWordCheckPointByCpid(cpid);
                CheckPointsActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        clearDialog();
                        UIUtils.showToast(CheckPointsActivity.this, getString(R.string.clearcache_success), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

    /**
     * True for 2 seconds after the first back press; a second press within that window ends the
     * app.
     */
    private boolean isExit = false;

    public void exit() {
        if (!isExit) {
            isExit = true;
            UIUtils.showToast(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            // The pool is stopped, every activity in the app's list is finished, and then the
            // process is killed.
            ThreadPoolUtil.getInstance().shutdownNow();
            LinkedList<Activity> allAtys = MyApplication.getInstance().getAllAtys();
            for (Activity activity : allAtys) {
                activity.finish();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Receives GetCourseTask's result as task id 1. A result of 3 shows the network toast and
     * stops with the course unset. Otherwise resultData is the Course and setup continues as in
     * initData's first branch.
     */
    AsyncTaskCallback taskCallback = new AbstractTaskCallback() {

        @Override
        public void taskFinished(int taskId, Integer result, Object resultData) {
            switch (taskId) {
                case 1:
                    if (result.intValue() == 3) {
                        UIUtils.showToast(getBaseContext(), getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
                        return;
                    }
                    mWord.setClickable(true);
                    course = (Course) resultData;
                    bid = WordPracticeActivity.bid = course.getBid();
                    bcid = WordPracticeActivity.bcid = course.getBcid();
                    constants.setWordShow(course.getShow());
                    constants.setLocked(course.getLocked());
                    getLocalCheckPoint(course.getVersion());
                    break;
            }
        }
    };

}
