/*
 * Picks the first screen at launch. initView either builds a five-page guide whose last page
 * starts login(), or calls login() at once. login() starts a version check, stamps the entry time
 * and, for a stored sign-in, copies the user into MyApplication and looks up a saved course on a
 * worker thread. Each outcome is a message number sent to mHandler, which opens the next activity
 * on the main thread and finishes this one. Message 3 only shows the update dialog.
 */
package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.UserInfoService;
import com.teldaza.basehellowords.db.UserDbManager;
import com.teldaza.basehellowords.pojo.Course;
import com.teldaza.basehellowords.utils.BasicUtils;
import com.teldaza.basehellowords.utils.CommonUtils;
import com.teldaza.basehellowords.utils.LaguageUtils;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;
import com.teldaza.basehellowords.utils.UserInfoUtil;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;

/**
 *	程序的启动页面，用于判断进入登录页面还是欢迎页面
 */
@SuppressLint("HandlerLeak")
public class StartPageActivity extends BaseActivity{
	/**
	 * pics and txts pair by index, so page i shows pics[i] with txts[i] and both arrays need the
	 * same length. Counts are taken from pics.length.
	 */
	private int [] pics = {
			R.drawable.guide_page1,
			R.drawable.guide_page2,
			R.drawable.guide_page3,
			R.drawable.guide_page4,
			R.drawable.guide_page5,
			};
	/**
	 * Guide page views keyed 0 to 4 by position, filled by initPager and handed to the adapter.
	 */
	private SparseArray<View> pageViews;
	private int [] txts = {
			R.string.guide_1,
			R.string.guide_2,
			R.string.guide_3,
			R.string.guide_4,
			R.string.guide_5,
			};
	private ViewPager mPage;
	private LinearLayout mDotsLayout;
	/**
	 * Time in milliseconds when login() began; send measures the minimum display time from it.
	 */
	private long currentIn = 0;
	/**
	 * Written by the getStatus thread before send(1), then read by handler case 1 as the "course"
	 * extra.
	 */
	private Course course;
	/**
	 * 场景类别：0代表从启动页面直接进入登录，1代表从引导页进入登录
	 */
	private int type = 0;
	/**
	 * Set in finish(); updateVersion checks it so a late version result posts no dialog message.
	 */
	private boolean exitFlag = false;
	
	/**
	 * Worker threads only post message numbers here, so startActivity and the dialog run on the
	 * thread that built this handler.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Once the screen is finishing (Back, or a move already made), nothing opens any more.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 0://跳转到登录页面
				startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
				finish();
				break;
			case 1://从数据库获取的历史课程存在，跳转到课程学习页面
				startActivity(new Intent(StartPageActivity.this, WordPracticeActivity.class).putExtra("course", course));
				finish();
				break;
			case 2://跳转到课程选择页面
				// Case 2 is only sent when the category flag is above 0. So flag 1 opens course
				// selection and anything higher opens the category screen.
				if(MyApplication.getInstance().getCategoryFlag()>1){
					startActivity(new Intent(StartPageActivity.this, CourseCategoryActivity.class));
				}else{
					startActivity(new Intent(StartPageActivity.this, CourseSelectActivity.class));
				}
				finish();
				break;
			case 3://软件有版本更新,弹出更新对话框
				// Boolean.valueOf yields false for a missing or non-"true" value. Case 3 doesn't
				// finish, so a navigation message can still follow.
				HashMap<String,String> versionResultMap = (HashMap<String, String>) msg.obj;
	    		boolean must = Boolean.valueOf(versionResultMap.get("Must"));
				UIUtils.showUpdateVersionDialog(getBaseContext(), versionResultMap.get("AppURL"),must);
				break;
			case 4://跳转到课程学习页面
				startActivity(new Intent(StartPageActivity.this, WordPracticeActivity.class));
				finish();
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startpage);
		LaguageUtils.setLanguage(MyApplication.getInstance());
		// On success the push token, data.toString(), is passed to setLabel; a failure is ignored.
		XGPushManager.registerPush(getApplicationContext(),
			    new XGIOperateCallback() {
			        @Override
			        public void onSuccess(Object data, int flag) {
			        	setLabel(data.toString());
			        }
			        @Override
			        public void onFail(Object data, int errCode, String msg) {
			        }
			    });
		initView();
	}
	private void setLabel(final String token){
		// Runs on the pool so the service call stays off the main thread. It sends language,
		// device code, device name, token, stored email and uid, and product id.
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				UserInfoService mService = new UserInfoService();
				mService.setLabel(MyApplication.getInstance().getLanguage(), 
						BasicUtils.getUniqueCode(getApplicationContext()),
						BasicUtils.getDeviceName(), 
						token, 
						UserInfoUtil.getInstance(getApplicationContext()).getEmail(), 
						UserInfoUtil.getInstance(getApplicationContext()).getUid(),
						MyApplication.getInstance().getProductId());
			}
		});
	}
	/**
	 * 发送数据
	 * @param what
	 */
	private void send(int what){
		// type 1 means the guide's start button was pressed, so the message goes at once.
		// Otherwise the screen stays at least 2000 ms after currentIn: a result at 500 ms is
		// delayed 1500 ms, and one at 2500 ms is sent immediately.
		if(type==1){
			mHandler.sendEmptyMessage(what);
		}else{
			long more = System.currentTimeMillis()-currentIn;
			if(more<=2000){
				mHandler.sendEmptyMessageDelayed(what, 2000-more);
			}else{
				mHandler.sendEmptyMessage(what);
			}
		}
	}
	
	/**
	 * 获取应答的用户状态
	 * @param uid
	 */
	private void getStatus(final String uid){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A flag of 0 or lower skips the database lookup and goes to practice without a
				// course (message 4).
				if(MyApplication.getInstance().getCategoryFlag()>0){
					// 通过用户存储的数据的UID判断进入哪个页面，为空则进入课程选择页面
					UserDbManager mDb = new UserDbManager();
					String laguage = MyApplication.getInstance().getLanguage();
					course = mDb.getUserCourseRecord(uid, laguage);
					if(course!=null){
						send(1);
					}else{
						send(2);
					}
				}else {
					send(4);//跳转到课程学习页面
				}
				
			}
		}).start();
	}
	
	/**
	 * 根据保存的登录状态判断进入的页面
	 */
	private void login(){
		// The version check runs alongside navigation. Its dialog appears only if its message is
		// handled before the screen starts finishing.
		updateVersion();
		currentIn = System.currentTimeMillis();
		if(UserInfoUtil.getInstance(StartPageActivity.this).getSignStatus()){
			String uid = UserInfoUtil.getInstance(StartPageActivity.this).getUid();
			MyApplication.getInstance().setEmail(UserInfoUtil.getInstance(StartPageActivity.this).getEmail());
			MyApplication.getInstance().setUid(uid);
			// Stored email, uid and guest state are copied into MyApplication before the status
			// lookup starts.
			MyApplication.getInstance().setIsGuest(UserInfoUtil.getInstance(StartPageActivity.this).getIsGuest());
			getStatus(uid);
		}else{
			send(0);
		}
	}
	
	/**
	 * 初始化Dots
	 */
	private void initDots(){
		int count = pics.length;
		// Each dot is 12 by 12 pixels with 10-pixel side margins. doc_selector shows the selected
		// state, and child 0 starts selected to match page 0.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
		params.setMargins(10, 0, 10, 0);
		for(int j=0;j<count;j++){
			ImageButton btn = new ImageButton(this);
			btn.setLayoutParams(params);
			btn.setBackgroundResource(R.drawable.doc_selector);
			mDotsLayout.addView(btn);
		}
		mDotsLayout.getChildAt(0).setSelected(true);
	}
	
	@SuppressLint("InflateParams")
	private void initPager(){
		pageViews = new SparseArray<View>();
		int size = pics.length;
		LayoutInflater inflater = getLayoutInflater();
		for(int i=0;i<size;i++){
		    // Inflated without a parent; the adapter adds the view to the pager when the page is
		    // instantiated.
		    View  imageLayout = inflater.inflate(R.layout.item_guide_image, null);
		    ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
		    imageView.setImageResource(pics[i]);
		    TextView tv = (TextView) imageLayout.findViewById(R.id.page_start_txt);
		    tv.setText(txts[i]);
		    Button mStartBtn = (Button) imageLayout.findViewById(R.id.page_start_btn);
		    // Only the last page shows the start button. Earlier pages keep it INVISIBLE so all
		    // pages lay out the same.
		    if(i==size-1){
		    	mStartBtn.setVisibility(View.VISIBLE);
		    	mStartBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						type = 1;
						login();
					}
				});
		    }else{
		    	mStartBtn.setVisibility(View.INVISIBLE);
		    }
		    // The key equals i, so adapter positions map straight to keys.
		    pageViews.append(i, imageLayout);
		}
	}

	@Override
	protected void initView() {
		mPage = (ViewPager) findViewById(R.id.pager);
		mDotsLayout = (LinearLayout) findViewById(R.id.guide_dots);
		int version;
		try {
			version = BasicUtils.getVersionCode(getBaseContext());
			int spV = SharedPreferenceUtils.getInstance(getBaseContext()).getSharedKeyInt("version_code");
			// The guide shows only while firstEntry is still true and the stored version code
			// differs from the installed one. Both keys are written once the guide is set up, so
			// the next launch takes the login() branch.
			if(CommonUtils.getSharedPreference(StartPageActivity.this, "firstEntry", true)&& version!= spV){
				initPager();
				initDots();
				mPage.setVisibility(View.VISIBLE);
				mPage.setAdapter(new ImagePagerAdapter(pageViews));
				mPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int arg0) {
						// Selects the dot at the new page index and clears every other one.
						for(int i=0;i<mDotsLayout.getChildCount();i++){
							if(i==arg0){
								mDotsLayout.getChildAt(i).setSelected(true);
							}else{
								mDotsLayout.getChildAt(i).setSelected(false);
							}
						}
					}
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
				SharedPreferenceUtils.getInstance(getBaseContext()).setSharedKey("version_code", version);
				CommonUtils.saveSharedPreference(getBaseContext(), "firstEntry", false);
			}else{
				type = 0;
				login();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void initListener() {
	}
	/**
	 * Serves the prebuilt views. instantiateItem adds the view at a position and returns that view
	 * as its key, so isViewFromObject compares by equality and destroyItem removes the same view.
	 * saveState returns null, so no state is kept.
	 */
	private class ImagePagerAdapter extends PagerAdapter{
		private SparseArray<View> views;
		ImagePagerAdapter(SparseArray<View> views){
			this.views = views;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
		@Override
		public int getCount() {
			return views.size();
		}
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(views.get(position));
            return views.get(position);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	private void updateVersion(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UserInfoService service = new UserInfoService();
					String laguage = MyApplication.getInstance().getLanguage();
					HashMap<String, String> versionResultMap = service.getCurrentVersion(laguage, MyApplication.getInstance().getProductId(),  String.valueOf(BasicUtils.getVersionName(getBaseContext())));
		    		// Posts only when a map came back, its "Success" value is "true", and finish()
		    		// hasn't run yet.
		    		if(versionResultMap!=null && Boolean.valueOf(versionResultMap.get("Success")) && !exitFlag){
		    			Message msg = new Message();
		    			msg.obj = versionResultMap;
		    			msg.what = 3;
		    			mHandler.sendMessage(msg);
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void finish() {
		// exitFlag is set before super.finish() so the version thread stops posting. The handler's
		// isFinishing check drops anything already queued.
		pageViews = null;
		exitFlag = true;
		super.finish();
	}
}
