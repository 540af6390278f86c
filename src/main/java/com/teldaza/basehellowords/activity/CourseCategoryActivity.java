/*
 * Shows the list of book categories: a plain thread reads the local categories for the current
 * language and posts message 0 to the UI handler. That handler fills the list, then starts a web
 * fetch on the shared thread pool. The fetch parses the server's "Records" JSON with Gson and
 * writes it to the database through sysBookCategory, then posts message 2, or posts message 1 for
 * a missing response or empty records. The fields tempCategorys and resultMap carry results from
 * the worker threads to the handler. Tapping a row opens the course list for that category.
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
import com.teldaza.basehellowords.adapter.CourseCategoryAdapter;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.pojo.BookCategory;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 类描述：Word课程类型界面
 */
@SuppressLint("HandlerLeak")
public class CourseCategoryActivity extends BaseActivity {
	
	private TextView mTitle;
	private ImageButton mBack,mSetting,mHind,mWord;
	private ListView mListV;
	private LinearLayout mMainLin,mLoadingLin;
	private List<BookCategory> categorys;
	private CourseCategoryAdapter mAdapter;
	private CourseService mService;
	private CourseDbManager dbManager;
	private List<BookCategory> tempCategorys;
	private HashMap<String, String> resultMap;
	private Handler mHandler;
	/**
	 * Read from the "flag" extra; 0, the default, hides back and settings and turns the back key
	 * into a double-press app exit, while any other value shows a back button.
	 */
	private int flag = 0;
	/**
	 * True for 2000 ms after the first back press; a second press inside that window ends the
	 * process.
	 */
	private boolean isExit = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_select);
		initView();
		initListener();
		initHandler();
		getLocalBookCategory();
	}
	
	protected void initView() {
		flag = getIntent().getIntExtra("flag", 0);
		// Created here because getLocalBookCategory only shows mDialog and does not create it.
		mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.xlistview_header_hint_loading),true,false,null);
		mListV = (ListView) findViewById(R.id.course_list_select);
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mMainLin = (LinearLayout) findViewById(R.id.main);
		mLoadingLin = (LinearLayout) findViewById(R.id.main_lin);
		
		mTitle.setText(R.string.course_category_t);
		mHind.setVisibility(View.GONE);
		mWord.setVisibility(View.GONE);
		if(flag == 0){
			mBack.setVisibility(View.GONE);
			mSetting.setVisibility(View.GONE);
		}else{
			mBack.setImageResource(R.drawable.back);
			mBack.setVisibility(View.VISIBLE);
			mSetting.setVisibility(View.INVISIBLE);
		}
		// The adapter holds this same list object, so later updates clear and refill it and call
		// notifyDataSetChanged instead of assigning a new list.
		categorys = new ArrayList<BookCategory>();
		mAdapter = new CourseCategoryAdapter(this);
		mAdapter.setList(categorys);
		mListV.setAdapter(mAdapter);
	}
	
	protected void initListener() {
		mListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes categorys directly, which matches the rows because the adapter
				// shows this list.
				BookCategory category = categorys.get(position);
				// Flag 1 makes the next screen show its back button and handle the back key
				// normally.
				startActivity(new Intent(getBaseContext(),CourseSelectActivity.class)
					.putExtra("bcid", category.getBcid())
					.putExtra("name", category.getName())
					.putExtra("flag", 1));
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Retry tap: it repeats only the network fetch; the local database is not read again.
		mMainLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog = LoadingDialogUtil.getLoadingDialog(
						CourseCategoryActivity.this, getString(R.string.xlistview_header_hint_loading),
						true, false, null);
				mDialog.show();
				getWebBookCategory();
			}
		});
	}
	
	/**获取本地的图书类型*/
	private void getLocalBookCategory(){
		mDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// dbManager is created only here, and the web fetch first runs from message 0,
				// after this thread has set it.
				if(dbManager == null){
					dbManager = new CourseDbManager();
				}
				String laguage = MyApplication.getInstance().getLanguage();
				tempCategorys = dbManager.queryAllBookCategory(laguage);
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
					// With no local rows, the dialog stays open and the list stays empty until the
					// web result arrives.
					if (tempCategorys != null && tempCategorys.size() > 0) {
						clearDialog();
						categorys.clear();
						categorys.addAll(tempCategorys);
						mAdapter.notifyDataSetChanged();
					}
					// Emptied so the web fetch starts from a clean hand-off field.
					tempCategorys = null;
					getWebBookCategory();
					break;
				case 1:
					clearDialog();
					// The error and retry layout appear only when nothing is shown; an existing
					// local list is left in place.
					if (categorys == null || categorys.size() == 0) {
						mLoadingLin.setVisibility(View.VISIBLE);
						String loginResultMsg = getString(R.string.error_network_unavailable);
						if (resultMap != null) {
							// When a response arrived but had empty records, the server's
							// "Message" replaces the default network text; a null response keeps
							// the default.
							loginResultMsg = resultMap.get("Message");
						}
						UIUtils.showToast(CourseCategoryActivity.this,
								loginResultMsg, Toast.LENGTH_LONG);
					}
					break;
				case 2:
					// After a successful fetch tempCategorys holds the rows read again from the
					// database; after a server failure sysBookCategory has set it to null, so the
					// list is cleared.
					if (categorys != null) {
						if (tempCategorys != null && tempCategorys.size() > 0) {
							categorys.clear();
							categorys.addAll(tempCategorys);
							mAdapter.notifyDataSetChanged();
						} else {
							categorys.clear();
							mAdapter.notifyDataSetChanged();
						}
						tempCategorys = null;
					}
					mLoadingLin.setVisibility(View.GONE);
					clearDialog();
					break;
				}
			}
		};
	}
	
	/**获取网络上的图书类型*/
	private void getWebBookCategory() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (mService == null) {
					mService = new CourseService();
				}
				String laguage = MyApplication.getInstance().getLanguage();
				resultMap = mService.getCourseCategory(MyApplication.getInstance().getEmail(),
								laguage, MyApplication.getInstance().getProductId());
				if (resultMap == null) {
					mHandler.sendEmptyMessage(1);
				} else {
					// Boolean.valueOf gives true only for "true", ignoring case, so a missing or
					// different value takes the failure branch.
					boolean Success = Boolean.valueOf(resultMap.get("Success"));
					if (Success) {
						String record = resultMap.get("Records");
						if (StringUtil.isEmpty(record)) {
							mHandler.sendEmptyMessage(1);
							return;
						}
						Gson gson = new Gson();
						tempCategorys = gson.fromJson(record.toString(), new TypeToken<List<BookCategory>>(){}.getType());
						// sysBookCategory sets tempCategorys to null, which is why the next line
						// reads the database again.
						sysBookCategory();
						tempCategorys = dbManager.queryAllBookCategory(laguage);
					}else{
						// An empty list sends sysBookCategory into its delete-all branch.
						tempCategorys = new ArrayList<BookCategory>();
						sysBookCategory();
					}
					mHandler.sendEmptyMessage(2);
				}
			}
		});
	}
	
	/**服务器端数据和本地关联处理*/
	private void sysBookCategory(){
		// Example: displayed bcids A, B, C and server bcids B, C, D insert B, C, D and delete A;
		// an empty or null server list deletes every stored category.
		if(tempCategorys != null && tempCategorys.size() != 0){
			dbManager.insertBookCategorys(tempCategorys);
			// Compares against the displayed list, which came from the local database in message
			// 0.
			int size = categorys.size();
			int length = tempCategorys.size();
			String bcidi,bcidj;
			boolean result;
			for(int i = 0; i < size; i++){
				result =false;
				bcidi = categorys.get(i).getBcid();
				for(int j = 0; j < length; j++){
					bcidj = tempCategorys.get(j).getBcid();
					if(bcidi.equals(bcidj)){
						result = true;
						break;
					}
				}
				if(!result){
					dbManager.deleteBookCategory(categorys.get(i).getBcid());
				}
			}
		}else{
			dbManager.deleteAllBookCategory();
		}
		tempCategorys = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = true;
		// Only flag 0 intercepts the back key; other keys and flags use the default handling.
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
			isExit = true;
			UIUtils.showToast(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		}else{
			// Stops the pool, finishes every activity the application tracks, then kills the
			// process.
			ThreadPoolUtil.getInstance().shutdownNow();
			LinkedList<Activity> atys = MyApplication.getInstance().getAllAtys();
			for(Activity activity : atys){
				activity.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
