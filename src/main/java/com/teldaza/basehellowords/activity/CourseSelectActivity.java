/*
 * Lists the courses of one category (the "bcid" extra) with the same flow as the category screen:
 * a local read posts message 0, a pool task fetches courses from the server, sysCourse writes them
 * to the database, and message 2 refreshes the list from that database. The fields tempCourses and
 * resultMap pass results from worker threads to the handler, and message 1 shows an error only
 * when the list is empty. Tapping a course stores it as the user's selection on the pool, removes
 * other screens through removeAndFinish, opens the checkpoint screen with the Course, and finishes
 * this one.
 */
package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.adapter.CourseSelectAdapter;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.db.UserDbManager;
import com.teldaza.basehellowords.pojo.Course;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 类描述：Word课程选择界面
 */
@SuppressLint("HandlerLeak")
public class CourseSelectActivity extends BaseActivity {
	
	private TextView mTitle;
	private ImageButton mBack,mSetting,mHind,mWord;
	private ListView mListV;
	private LinearLayout mMainLin,mLoadingLin;
	private List<Course> courses;
	private CourseSelectAdapter mAdapter;
	private CourseService mService;
	private CourseDbManager dbManager;
	private List<Course> tempCourses;
	private HashMap<String, String> resultMap;
	private Handler mHandler;
	/**
	 * 0 (the default) hides back and settings and enables the double-press exit; other values show
	 * the back button.
	 */
	private int flag = 0;
	private boolean isExit = false;
	/**
	 * Used to filter both the local query and the server request; when it is empty the title falls
	 * back to the local-course string.
	 */
	private String bcid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_select);
		initView();
		initListener();
		initHandler();
		getLocalCourse();
	}
	
	protected void initView() {
		flag = getIntent().getIntExtra("flag", 0);
		bcid = getIntent().getStringExtra("bcid");
		mListV = (ListView) findViewById(R.id.course_list_select);
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mMainLin = (LinearLayout) findViewById(R.id.main);
		mLoadingLin = (LinearLayout) findViewById(R.id.main_lin);
		if(StringUtil.isEmpty(bcid)){
			mTitle.setText(R.string.local_course_title);
		}else{
			mTitle.setText(getIntent().getStringExtra("name"));
		}
		mHind.setVisibility(View.GONE);
		mWord.setVisibility(View.GONE);
		// These defaults apply to every nonzero flag; the flag branch below only changes them for
		// flag 0.
		mBack.setImageResource(R.drawable.back);
		mBack.setVisibility(View.VISIBLE);
		mSetting.setVisibility(View.INVISIBLE);
		if(flag == 0){
			mBack.setVisibility(View.GONE);
			mSetting.setVisibility(View.GONE);
		}else{
			mBack.setImageResource(R.drawable.back);
			mBack.setVisibility(View.VISIBLE);
			mSetting.setVisibility(View.INVISIBLE);
		}
		// courses is set only here and the adapter keeps this same object, so updates refill it in
		// place.
		courses = new ArrayList<Course>();
		mAdapter = new CourseSelectAdapter(this);
		mAdapter.setList(courses);
		mListV.setAdapter(mAdapter);
	}
	
	protected void initListener()  {
		mListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The course screens and CourseCategoryActivity are passed to removeAndFinish
				// before the checkpoint screen opens, and this screen finishes after starting it.
				MyApplication.getInstance().removeAndFinish(CheckPointsActivity.class,CourseCategoryActivity.class,WordPracticeActivity.class);
				Course course = courses.get(position);
				String bid =  course.getBid();
				// The record is written on a pool thread, so the checkpoint screen opens without
				// waiting for the write.
				setUserSelectRecord(bid);
				// putExtra accepts the Course object only because Course is Serializable or
				// Parcelable.
				startActivity(new Intent(CourseSelectActivity.this,CheckPointsActivity.class)
					.putExtra("course", course));
				finish();
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Retry tap: it builds and shows a new dialog, then repeats only the web fetch.
		mMainLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog = LoadingDialogUtil.getLoadingDialog(
						CourseSelectActivity.this, getString(R.string.xlistview_header_hint_loading),
						true, false, null);
				mDialog.show();
				getWebCourse();
			}
		});
	}
	
	/**
	 * Creates a new UserDbManager for each call and stores the current user's uid paired with the
	 * chosen bid.
	 */
	private void setUserSelectRecord(final String bid) {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				UserDbManager mDbManager = new UserDbManager();
				mDbManager.setUserCourseRecord(MyApplication.getInstance().getUid(), bid);
			}
		});
	}
	
	/**获取本地的课程*/
	private void getLocalCourse(){
		// Unlike the category screen, this screen creates its first dialog here, so initView has
		// none.
		mDialog = LoadingDialogUtil.getLoadingDialog(this,
				getString(R.string.xlistview_header_hint_loading), true,
				false, null);
		mDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(dbManager == null){
					dbManager = new CourseDbManager();
				}
				String laguage = MyApplication.getInstance().getLanguage();
				// Rows are filtered by the category bcid and the app language; the handler reads
				// them from the field.
				tempCourses = dbManager.queryAllCourse(bcid, laguage);
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// The local rows are copied into the list before the web fetch starts, which
					// fills tempCourses again. The dialog stays open when no local course exists.
					if (tempCourses != null && tempCourses.size() > 0) {
						clearDialog();
						courses.clear();
						courses.addAll(tempCourses);
						mAdapter.notifyDataSetChanged();
					}
					tempCourses = null;
					getWebCourse();
					break;
				case 1:
					clearDialog();
					// No null check is needed because courses is never reassigned after initView.
					if (courses.size() == 0) {
						mLoadingLin.setVisibility(View.VISIBLE);
						String loginResultMsg = getString(R.string.error_network_unavailable);
						if (resultMap != null) {
							// The server's "Message" replaces the default text only when a
							// response came back with empty records.
							loginResultMsg = resultMap.get("Message");
						}
						UIUtils.showToast(CourseSelectActivity.this,
								loginResultMsg, Toast.LENGTH_LONG);
					}
					break;
				case 2:
					// Success path: tempCourses holds the rows read again from the database;
					// failure path: sysCourse left it null, so the list is emptied.
					if (courses != null) {
						if (tempCourses != null && tempCourses.size() > 0) {
							courses.clear();
							courses.addAll(tempCourses);
							mAdapter.notifyDataSetChanged();
						} else {
							courses.clear();
							mAdapter.notifyDataSetChanged();
						}
						tempCourses = null;
					}
					mLoadingLin.setVisibility(View.GONE);
					clearDialog();
					break;
				}
			}
		};
	}
	
	/**获取网络上的课程*/
	private void getWebCourse() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (mService == null) {
					mService = new CourseService();
				}
				String laguage = MyApplication.getInstance().getLanguage();
				resultMap = mService.getCourse(MyApplication.getInstance().getEmail(),
								laguage, MyApplication.getInstance().getProductId(), bcid);
				if (resultMap == null) {
					mHandler.sendEmptyMessage(1);
				} else {
					// Any value other than "true" (ignoring case) takes the failure branch, which
					// deletes all stored courses.
					boolean Success = Boolean.valueOf(resultMap.get("Success"));
					if (Success) {
						String record = resultMap.get("Records");
						if (StringUtil.isEmpty(record)) {
							mHandler.sendEmptyMessage(1);
							return;
						}
						Gson gson = new Gson();
						tempCourses = gson.fromJson(record.toString(), new TypeToken<List<Course>>(){}.getType());
						// sysCourse clears tempCourses, so the database is queried again for the
						// merged result.
						sysCourse();
						tempCourses = dbManager.queryAllCourse(bcid, laguage);
					}else{
						tempCourses = new ArrayList<Course>();
						sysCourse();
					}
					mHandler.sendEmptyMessage(2);
				}
			}
		});
	}
	
	/**服务器端数据的处理*/
	private void sysCourse(){
		// Example: displayed bids 1, 2, 3 and server bids 2, 3, 4 insert 2, 3, 4 and delete 1; an
		// empty or null server list deletes all courses.
		if(tempCourses != null && tempCourses.size() != 0){
			dbManager.insertCourses(tempCourses);
			int size = courses.size();
			int length = tempCourses.size();
			String bidi,bidj;
			boolean result;
			for(int i = 0; i < size; i++){
				result =false;
				bidi = courses.get(i).getBid();
				for(int j = 0; j < length; j++){
					bidj = tempCourses.get(j).getBid();
					if(bidi.equals(bidj)){
						result = true;
						break;
					}
				}
				if(!result){
					dbManager.deleteCourse(courses.get(i).getBid());
				}
			}
		}else{
			dbManager.deleteAllCourse();
		}
		// Callers must read the database again, since the server list is dropped here.
		tempCourses = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = true;
		// Only flag 0 turns the back key into the exit check.
		if(keyCode == KeyEvent.KEYCODE_BACK && flag == 0){
			rtn = false;
			exit();
		}else{
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}
	
	public void exit(){
		if(!isExit){
			// First press: shows the toast and opens a 2000 ms window for the second press.
			isExit = true;
			UIUtils.showToast(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		}else{
			// Second press: stops the pool, finishes all tracked activities and kills the process.
			ThreadPoolUtil.getInstance().shutdownNow();
			LinkedList<Activity> atys = MyApplication.getInstance().getAllAtys();
			for(Activity activity : atys){
				activity.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
