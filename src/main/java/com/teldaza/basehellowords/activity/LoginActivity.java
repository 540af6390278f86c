/*
 * Handles sign-in by email and password, guest sign-in by device code, and password-reset
 * requests. Each action checks its input, shows a loading dialog and runs a GenericTask. The
 * task's worker method writes the server reply into resultMap or forgetResultMap, and the matching
 * listener reads that map once the task ends. After a successful login the user is stored in
 * UserInfoUtil and MyApplication, and getStatus picks the next screen from the category flag and
 * any saved course. Pressing back twice within a set period finishes every tracked activity and
 * kills the process.
 */
package com.teldaza.basehellowords.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.UserInfoService;
import com.teldaza.basehellowords.db.UserDbManager;
import com.teldaza.basehellowords.pojo.Course;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.BasicUtils;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.HttpUtils;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.RegexUtils;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;
import com.teldaza.basehellowords.utils.UserInfoUtil;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.HttpException;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText mEmailEdt, mPwdEdt;
	private Button mLoginBtn;
	private TextView mGuestLoginBtn,mRegBtn, mForgetPwdTxt;	
	private UserInfoService userInfoService = null;
	private GenericTask loginTask,guestLoginTask, forgetTask;
	/**
	 * Shared by LoginGenericTask and GuestLoginGenericTask; each sets it on its worker thread, and
	 * its listener sets it back to null after a success.
	 */
	private HashMap<String, String> resultMap = null;
	private HashMap<String, String> forgetResultMap = null;
	private UserDbManager mDb;
	
    /**
     * True only during the double-back window opened by exit().
     */
    private boolean isExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		initListener();

	}

	@Override
	protected void initView() {
		mEmailEdt = (EditText) findViewById(R.id.username_edt);
		mPwdEdt = (EditText) findViewById(R.id.pwd_edt);
		mLoginBtn = (Button) findViewById(R.id.login_btn_submit);
		mRegBtn = (TextView) findViewById(R.id.reg_btn_now);
		mGuestLoginBtn = (TextView) findViewById(R.id.guest_btn_now);
		mForgetPwdTxt = (TextView) findViewById(R.id.forget_pwd_txt);
		// setFlags replaces the paint's flags with underline alone.
		mForgetPwdTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		TextView mTitle = (TextView)findViewById(R.id.login_tl);
		// An empty or whitespace-only title hides the title view instead of leaving a blank line.
		String title = getResources().getString(R.string.login_title).trim();
		if(!StringUtil.isEmpty(title)){
			SpannableString msp = new SpannableString(title);
			msp.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
			mTitle.getPaint().setFakeBoldText(true);
			mTitle.setText(title);
		}else{
			mTitle.setVisibility(View.GONE);
		}
		// Prefills the form with the email of the last stored user.
		String email = UserInfoUtil.getInstance(this).getEmail();
		if(!StringUtil.isEmpty(email)){
			mEmailEdt.setText(email);
		}
	}

	@Override
	protected void initListener() {
		mLoginBtn.setOnClickListener(this);
		mRegBtn.setOnClickListener(this);
		mForgetPwdTxt.setOnClickListener(this);
		mGuestLoginBtn.setOnClickListener(this);
	}

	private void login() {
		String email = mEmailEdt.getText().toString();
		String pwd = mPwdEdt.getText().toString();
		if (loginValidate(email, pwd)) {
			if (!HttpUtils.isNetworkValid(this)) {
				UIUtils.showToast(getBaseContext(), getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
			} else {
				loginTask = new LoginGenericTask();
				loginTask.setListener(loginListener);
				TaskParams params = new TaskParams();
				params.put("email", email);
				params.put("pwd", pwd);
				mDialog = LoadingDialogUtil.getLoadingDialog(this, "", true,
						false, loginTask);
				mDialog.show();
				loginTask.execute(params);
			}
		}

	}
	
	/**
	 * Chooses the screen to open after a login. With a category flag above 0, a course stored for
	 * this uid and language opens WordPracticeActivity with that course. Without a stored course,
	 * a flag above 1 opens CourseCategoryActivity and a flag of exactly 1 opens
	 * CourseSelectActivity. A flag of 0 or below goes straight to WordPracticeActivity. Every path
	 * clears the dialog and finishes this activity.
	 */
	private void getStatus(String uid){
		// Created on first use and kept for later logins.
		if(mDb==null){
			mDb = new UserDbManager();
		}
		if(MyApplication.getInstance().getCategoryFlag() >0){
			String laguage = MyApplication.getInstance().getLanguage();
			Course course = mDb.getUserCourseRecord(uid,laguage);
			clearDialog();
			if (course != null) {
				Intent intent = new Intent(LoginActivity.this,WordPracticeActivity.class);
				intent.putExtra("course", course);
				startActivity(intent);
				finish();
			} else {
				if(MyApplication.getInstance().getCategoryFlag() >1){
					Intent intent = new Intent(LoginActivity.this, CourseCategoryActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(LoginActivity.this, CourseSelectActivity.class);
					startActivity(intent);
				}
				finish();
			}
		}else{
			clearDialog();
			Intent intent = new Intent(LoginActivity.this, WordPracticeActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Needs no form input; a task starts only when the network is reachable and
	 * BasicUtils.getPermission returns true.
	 */
	private void guestLogin() {
		if (!HttpUtils.isNetworkValid(this)) {
			UIUtils.showToast(getBaseContext(), getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
		} else {
			if (BasicUtils.getPermission(this)) { 
				guestLoginTask = new GuestLoginGenericTask();
				guestLoginTask.setListener(guestLoginListener);
				mDialog = LoadingDialogUtil.getLoadingDialog(this, "", true, false,
						guestLoginTask);
				mDialog.show();
				guestLoginTask.execute();
			}
		}

	}
	
	/**
	 * Same check order as registration, without the confirmation field: both fields are checked,
	 * and an email error takes focus over a password error.
	 */
	private boolean loginValidate(String email, String pwd) {
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(pwd)) {
			mPwdEdt.setError(getString(R.string.pwd_isnull));
			focusView = mPwdEdt;
			cancel = true;
		} else if (pwd.length() < Constants.SHORTEST_PWD_LENGTH || pwd.length() > Constants.LONGEST_PWD_LENGTH) {
			mPwdEdt.setError(getString(R.string.pwd_prompt));
			focusView = mPwdEdt;
			cancel = true;
		}
		if (TextUtils.isEmpty(email)) {
			mEmailEdt.setError(getString(R.string.email_isnull));
			focusView = mEmailEdt;
			cancel = true;
		} else if (!RegexUtils.checkEmail(email)) {
			mEmailEdt.setError(getString(R.string.email_error_validate));
			focusView = mEmailEdt;
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.login_btn_submit) {
			login();
		} else if (id == R.id.reg_btn_now) {
			goRegister();
		} else if (id == R.id.forget_pwd_txt) {
			forgetPwd();
		} else if (id == R.id.guest_btn_now) {
			guestLogin();
		}
	}

	/**
	 * Checks only the email and reports problems as toasts rather than as field errors.
	 */
	private void forgetPwd() {
		String email = mEmailEdt.getText().toString();
		if (TextUtils.isEmpty(email)) {
			UIUtils.showToast(getBaseContext(),getString(R.string.email_isnull), Toast.LENGTH_SHORT);
		} else {
			if (!RegexUtils.checkEmail(email)) {
				UIUtils.showToast(getBaseContext(),getString(R.string.email_error_validate),Toast.LENGTH_SHORT);
			} else {
			
				forgetTask = new forgetGenericTask();
				forgetTask.setListener(forgetListener);
				TaskParams params = new TaskParams();
				params.put("email", email);

				mDialog = LoadingDialogUtil.getLoadingDialog(this, "", true,
						false, forgetTask);
				mDialog.show();
				forgetTask.execute(params);
			}
		}
	}
	
	/**
	 * On success the reply's uid, email, nickname and picture are stored and isGuest is set to 1.
	 * getStatus then clears the dialog, so it stays up until navigation is decided.
	 */
	private TaskListener loginListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (TaskResult.OK == result) {
				String uid = resultMap.get("Uid");
				
				UserInfoUtil.getInstance(LoginActivity.this).setUserInfo(
						uid, 
						resultMap.get("Email"),
						resultMap.get("Nickname"),
						resultMap.get("Picture"),
						true,
						1);
				MyApplication.getInstance().setUid(uid);
				MyApplication.getInstance().setEmail(resultMap.get("Email"));
				MyApplication.getInstance().setIsGuest(1);
				
				resultMap = null;
				getStatus(uid);
			} else {
				clearDialog();
				String loginResultMsg = getString(R.string.error_network_unavailable);
				// A non-null map on failure means the server answered, so its message goes onto
				// the email field; otherwise the network text is shown as a toast.
				if (resultMap != null) {
					loginResultMsg = resultMap.get("Message");
					mEmailEdt.setError(loginResultMsg);
					mEmailEdt.requestFocus();
				} else {
					UIUtils.showToast(LoginActivity.this, loginResultMsg, Toast.LENGTH_SHORT);
				}
			}
		}

		@Override
		public String getName() {
			return null;
		}

	};

	/**
	 * Any reply counts as OK, so its "Message" is shown whether or not the reset went through. The
	 * map is cleared after every run, so a later call with no reply shows the network text rather
	 * than an older message.
	 */
	private TaskListener forgetListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {	
			mDialog.dismiss();
			if (result == TaskResult.OK) {
				String loginResultMsg = forgetResultMap.get("Message");
				UIUtils.showToast(LoginActivity.this,loginResultMsg, Toast.LENGTH_SHORT);
			} else {
				String loginResultMsg = getString(R.string.error_network_unavailable);
				if (forgetResultMap != null) {
					loginResultMsg = forgetResultMap.get("Message");
				}
				UIUtils.showToast(LoginActivity.this,loginResultMsg, Toast.LENGTH_SHORT);
			}
			forgetResultMap = null;
		}

		@Override
		public String getName() {
			return null;
		}

	};
	
	/**
	 * Works like the email login except that the final argument and isGuest are 0 and the uid is
	 * remembered as "touristId". Failures always end in a toast because there is no form field to
	 * mark.
	 */
	private TaskListener guestLoginListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (TaskResult.OK == result) {
				String uid = resultMap.get("Uid");
				UserInfoUtil.getInstance(LoginActivity.this).setUserInfo(
						uid, 
						resultMap.get("Email"),
						resultMap.get("Nickname"),
						resultMap.get("Picture"),
						true, 0);
				MyApplication.getInstance().setUid(uid);
				MyApplication.getInstance().setEmail(resultMap.get("Email"));
				MyApplication.getInstance().setIsGuest(0);
				
				resultMap = null;
				// A missing value reads as null, which never equals the uid, so the first guest
				// login always stores it; later ones write only when the uid changes.
				String touristId = SharedPreferenceUtils.getInstance(getBaseContext()).getSharedKey( "touristId", null);
				if(!uid.equals(touristId)){
					SharedPreferenceUtils.getInstance(getBaseContext()).setSharedKey("touristId",uid);
				}
				getStatus(uid);
			} else {
				clearDialog();
				String loginResultMsg = getString(R.string.error_network_unavailable);
				if (resultMap != null) {
					loginResultMsg = resultMap.get("Message");
				}
				UIUtils.showToast(LoginActivity.this,loginResultMsg, Toast.LENGTH_SHORT);
			}
		}

		@Override
		public String getName() {
			return null;
		}

	};
	
	/**
	 * Takes no params and sends the device's unique code with the language and product id; OK
	 * needs a non-null reply whose "Success" entry is empty or missing.
	 */
	private class GuestLoginGenericTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {			
			if (userInfoService == null) {
				userInfoService = new UserInfoService();
			}
			String laguage = MyApplication.getInstance().getLanguage();
			String mckey = BasicUtils.getUniqueCode(getBaseContext());
			resultMap = userInfoService.guestLogin(mckey,laguage,MyApplication.getInstance().getProductId());
			if (resultMap != null) {
				if (StringUtil.isEmpty(resultMap.get("Success"))) {
					return TaskResult.OK;
				} else {
					return TaskResult.FAILED;
				}
			} else {
				return TaskResult.FAILED;
			}

		}

		/**
		 * On cancellation the exit status is recorded through UserInfoUtil.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			UserInfoUtil.getInstance(getBaseContext()).setExitStatus();
		}

	}

	/**
	 * Uses the same OK rule as the guest task; an HttpException is printed and gives FAILED
	 * without assigning resultMap.
	 */
	private class LoginGenericTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				if (userInfoService == null) {
					userInfoService = new UserInfoService();
				}
				TaskParams param = params[0];
				String email = param.getString("email");
				String pwd = param.getString("pwd");
				String laguage = MyApplication.getInstance().getLanguage();
				resultMap = userInfoService.login(email, pwd,laguage,MyApplication.getInstance().getProductId());
				if (resultMap != null) {
					if (StringUtil.isEmpty(resultMap.get("Success"))) {
						return TaskResult.OK;
					} else
						return TaskResult.FAILED;
				} else {
					return TaskResult.FAILED;
				}
			} catch (HttpException e) {
				e.printStackTrace();
			}
			return TaskResult.FAILED;
		}

		/**
		 * Cancelling records the exit status, as the guest task does.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			UserInfoUtil.getInstance(getBaseContext()).setExitStatus();
		}

	}
	
	/**
	 * Any non-null reply returns OK without looking at "Success"; the listener shows the reply's
	 * "Message" in either case.
	 */
	private class forgetGenericTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				TaskParams param = params[0];
				String email = param.getString("email");
				if (userInfoService == null) {
					userInfoService = new UserInfoService();
				}
				String laguage = MyApplication.getInstance().getLanguage();
				forgetResultMap = userInfoService.forgetPwd(email,laguage,MyApplication.getInstance().getProductId());
				if (forgetResultMap != null) {
					return TaskResult.OK;
				} else {
					return TaskResult.FAILED;
				}
			} catch (HttpException e) {
				e.printStackTrace();
			}
			return TaskResult.FAILED;
		}
	}

	/**
	 * Opens RegisterActivity on top without finishing this activity, so back returns here.
	 */
	private void goRegister() {
		
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	/**
	 * Back is routed to exit() and super is not called, so the default back handling never closes
	 * this screen.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		exit();
    		return false;
    	}else{
    		return super.onKeyDown(keyCode, event);
    	}
    }
	
    /**
     * The first press sets isExit, shows a hint and schedules a reset after
     * Constants.PERIOD_DOUBLE_CLICK_BACK milliseconds. A second press before that reset stops the
     * thread pool, finishes every activity MyApplication tracks and kills the process.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            UIUtils.showToast(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, Constants.PERIOD_DOUBLE_CLICK_BACK);
        } else {
			//shutdown the task
			ThreadPoolUtil.getInstance().shutdownNow();
			LinkedList<Activity> allAtys = MyApplication.getInstance().getAllAtys();
			for(Activity activity:allAtys){
				activity.finish();
			}
        	// Killing the process comes last, after the finish calls have been issued.
        	Process.killProcess(Process.myPid());
        }
    }

}
