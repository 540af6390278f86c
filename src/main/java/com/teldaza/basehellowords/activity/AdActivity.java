package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.ImageLoderUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash ad screen. It fetches ad info in the background, shows the image, then moves on to
 * StartPageActivity after the stay time. A failed or cancelled fetch or image, or a disabled ad,
 * moves on at once.
 */
public class AdActivity extends BaseActivity implements View.OnClickListener {
	private ImageView adImageView;
	private TextView mSkipAd;
	private String adImageUrl;
	private String adUrl;
	private int staySeconds;
	private int adEnable = 0;
	private boolean canClicked = false;
    private CourseService courseService = null;
	private String adResponse;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		initView();
	}

	@Override
	protected void initView() {
		adImageView = (ImageView)this.findViewById(R.id.start_page_ad_img);
		mSkipAd = (TextView)this.findViewById(R.id.skip_ad);
		adImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set only after the image finishes loading, so taps before that do nothing.
				if (canClicked) {
					Intent it = new Intent(AdActivity.this,MyWebViewActivity.class);
					Bundle bundle = new Bundle();
					System.out.println("dev2016-onClick: " + adUrl);
					bundle.putString("ad_url", adUrl);
					it.putExtras(bundle);
					startActivity(it);
					// Drops the pending timed MSG_ID_AD_FAILED so StartPageActivity is not opened
					// after the user has gone to the ad's web page.
					mHandler.removeMessages(Constants.MSG_ID_AD_FAILED);
					finish();
				}
			}
		});
		getAdImages();
		mSkipAd.setOnClickListener(this);
	}

	/**
	 * Starts the start page without finishing this activity; callers decide whether to finish.
	 */
	private void startActivity() {
		Intent it = new Intent(this,StartPageActivity.class);
		startActivity(it);
	}
	@Override
	protected void initListener() {
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// MSG_ID_AD loads the ad image. MSG_ID_AD_FAILED leaves for the start page.
			case Constants.MSG_ID_AD:
				MyApplication.getInstance().getImageLoader().displayImage(adImageUrl,
						adImageView, ImageLoderUtil.getRoundedImageOptions(),new ImageLoadingListener(){

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								sendAdFailedMsg();
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								canClicked = true;
								Message m = Message.obtain();
								m.what = Constants.MSG_ID_AD_FAILED;
								// RetentionTime is in seconds, so 3 gives a 3000 ms delay. A
								// missing value gives 0, and optInt's default makes the move
								// immediate.
								mHandler.sendMessageDelayed(m,staySeconds * 1000);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								sendAdFailedMsg();
							}
				});
				break;
			case Constants.MSG_ID_AD_FAILED:
				// Once this screen is finishing (skip, the ad's page or an earlier move), a late
				// fetch or stay time opens nothing more.
				if (!isFinishing()) {
					startActivity();
					finish();
				}
				break;
			}
		}
	};

	private void getAdImages(){
		getAdUrlTask task = new getAdUrlTask();
		task.setListener(new TaskListener() {
			@Override
			public String getName() {
				return null;
			}
			@Override
			public void onPreExecute(GenericTask task) {
			}
			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				if (result == TaskResult.OK) {
					try {
						JSONObject json = new JSONObject(adResponse);
						adImageUrl = json.optString("ImageUrl");
						adUrl = json.optString("ImageLink");
						staySeconds = json.optInt("RetentionTime");
						adEnable = json.optInt("Enabled");
						Message m = Message.obtain();
						// A disabled ad is not shown.
						m.what = adEnable == 0 ? Constants.MSG_ID_AD_FAILED : Constants.MSG_ID_AD;
						mHandler.sendMessage(m);
					} catch (JSONException e) {
						e.printStackTrace();
						// Unparseable JSON is treated the same as a failed fetch.
						sendAdFailedMsg();
					}
				} else {
					sendAdFailedMsg();
				}
			}
			@Override
			public void onProgressUpdate(GenericTask task, Object param) {
			}
			@Override
			public void onCancelled(GenericTask task) {
				sendAdFailedMsg();
			}
		});
		task.execute(new TaskParams());
	}

	private void sendAdFailedMsg(){
		Message msg = Message.obtain();
		msg.what = Constants.MSG_ID_AD_FAILED;
		mHandler.sendMessage(msg);
	}
	private class getAdUrlTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Created lazily on the background thread on first use.
			if (courseService == null) {
				courseService = new CourseService();
			}
			String laguage = MyApplication.getInstance().getLanguage();
			Display mDisplay = getWindowManager().getDefaultDisplay();
			int W = mDisplay.getWidth();
			int H = mDisplay.getHeight();
			
			adResponse = courseService.getAdInfo(laguage,
					MyApplication.getInstance().getProductId(),Build.MODEL,W,H);
			// Only a null response counts as failure. A non-JSON body still reaches the parse in
			// onPostExecute and ends in MSG_ID_AD_FAILED there.
			return adResponse != null ? TaskResult.OK : TaskResult.FAILED;
		}
	}

	@Override
	public void onClick(View v) {
		// Starts the start page, then finishes so Back does not return to the ad.
		if (v.getId() == R.id.skip_ad) {
			mHandler.removeMessages(Constants.MSG_ID_AD_FAILED);
			startActivity();
			finish();
		}
	}
}
