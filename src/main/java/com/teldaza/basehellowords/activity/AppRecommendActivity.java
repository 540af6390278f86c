/*
 * Lists recommended apps fetched from a server. onCreate starts a background task that asks
 * UserInfoService for a result map and parses its "Results" JSON into AppCommend items with Gson.
 * The listener then gives those items to a new adapter, or on failure shows the loading layout and
 * a toast. Tapping the main layout fetches again. Tapping a list item asks for confirmation and
 * then opens that app's URL with a VIEW intent. resultMap and apps are written by the background
 * task and read on the UI thread afterward.
 */
package com.teldaza.basehellowords.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.teldaza.basehellowords.adapter.AppRecommendAdapter;
import com.teldaza.basehellowords.controller.UserInfoService;
import com.teldaza.basehellowords.pojo.AppCommend;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.UIUtils;

import java.util.HashMap;
import java.util.List;

public class AppRecommendActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton mWord;
	private ImageButton mSetting;
	private ImageButton mHind;
	private TextView mTitle;
	private ImageButton mBack;
	private ListView mListV;
	/**
	 * Holds the last server response, so the listener can show its "Message" entry when the fetch
	 * fails.
	 */
	private HashMap<String, String> resultMap;
	private LinearLayout mLoadingLin;
	private LinearLayout mMainLin;
	private AppRecommendAdapter mAdapter;
	/**
	 * Replaced on each successful fetch, and the adapter gets this same list, so a clicked
	 * position indexes the row the user saw.
	 */
	private List<AppCommend> apps;
	/**
	 * Kept so getAppCommend can tell whether a fetch is still running before starting another.
	 */
	private GenericTask getAppRecommendTask;

	private UserInfoService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_recommend);
		initView();
		initListener();
		getAppCommend();
	}

	@Override
	protected void initView() {
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mListV = (ListView) findViewById(R.id.word_lv);
		mMainLin = (LinearLayout) findViewById(R.id.main);
		mLoadingLin = (LinearLayout) findViewById(R.id.lin_loading);

		mHind.setVisibility(View.GONE);
		mWord.setVisibility(View.GONE);
		mBack.setImageResource(R.drawable.back);
		mBack.setVisibility(View.VISIBLE);
		mSetting.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.setting_recommend);
	}

	@Override
	protected void initListener() {
		mBack.setOnClickListener(this);
		// Tapping the main layout retries the fetch, and the guard in getAppCommend keeps fetches
		// from overlapping.
		mMainLin.setOnClickListener(this);
		mListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						AppRecommendActivity.this);
				dialog.setMessage(R.string.confim_download_apk);
				dialog.setPositiveButton(R.string.btn_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								// position comes from the adapter built on apps, so it is a valid
								// index into this list.
								Uri content_url = Uri.parse(apps.get(position)
										.getAppURL());
								intent.setData(content_url);
								startActivity(intent);
							}
						});
				dialog.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.topbar_left_hs) {
			finish();
		} else if (id == R.id.main) {
			getAppCommend();
		}
	}

	private void getAppCommend() {
		// A task that has ended reports FINISHED, not RUNNING, so a tap after a failed fetch
		// builds a new task. A tap while one is in flight does nothing.
		if (getAppRecommendTask == null
				|| getAppRecommendTask.getStatus() != AsyncTask.Status.RUNNING) {
			getAppRecommendTask = new GetAppCommendGenericTask();
			getAppRecommendTask.setListener(getAppCommendListener);
			// The loading dialog is shown before execute, so it is on screen for the whole fetch.
			mDialog = LoadingDialogUtil.getLoadingDialog(this,
					getString(R.string.xlistview_header_hint_loading), true,
					false, getAppRecommendTask);
			mDialog.show();
			getAppRecommendTask.execute(new TaskParams[0]);
		}
	}

	/**
	 * 从后台获取推荐应用数据的任务
	 */
	private class GetAppCommendGenericTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Created on the first fetch and reused by every retry.
			if (mService == null) {
				mService = new UserInfoService();
			}
			String laguage = MyApplication.getInstance().getLanguage();
			resultMap = mService.getAppCommend(laguage, MyApplication
					.getInstance().getProductId());
			// The task succeeds only when the map is present and its "Results" entry is not empty.
			// Otherwise FAILED is returned, whether the map is null or "Results" is missing or
			// empty.
			if (resultMap != null) {
				String record = resultMap.get("Results");
				if (!StringUtil.isEmpty(record)) {
					Gson gson = new Gson();
					apps = gson.fromJson(record.toString(),
							new TypeToken<List<AppCommend>>() {
							}.getType());
					return TaskResult.OK;
				}
			}
			return TaskResult.FAILED;
		}
	}

	private TaskListener getAppCommendListener = new TaskAdapter() {
		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// Each successful fetch builds a new adapter around the freshly parsed list.
				mAdapter = new AppRecommendAdapter(getBaseContext());
				mAdapter.setList(apps);
				mListV.setAdapter(mAdapter);
				mLoadingLin.setVisibility(View.GONE);
				clearDialog();
			} else {
				mLoadingLin.setVisibility(View.VISIBLE);
				clearDialog();
				String resultMsg = getString(R.string.error_network_unavailable);
				// A null map means no response came back, so the network-unavailable text is
				// shown. Otherwise the server's "Message" entry is shown in its place.
				if (resultMap != null) {
					resultMsg = resultMap.get("Message");
				}
				UIUtils.showToast(AppRecommendActivity.this, resultMsg,
						Toast.LENGTH_LONG);
			}
		}

	};
}
