/*
 * Registers an account from a guest session. The email and two password fields are checked on the
 * main thread first. A background task then sends the device's unique code, the email, the
 * password, the application's current email, the language and the product id to
 * UserInfoService.guestRegister. The task leaves the server reply in the resultMap field, and
 * regListener reads it after the task ends. On success the user record and application state are
 * updated and the activity finishes with RESULT_OK; on failure an error is shown on the email
 * field or as a toast.
 */
package com.teldaza.basehellowords.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.UserInfoService;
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
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.UIUtils;
import com.teldaza.basehellowords.utils.UserInfoUtil;

import java.util.HashMap;

import org.apache.http.HttpException;

public class GuestRegisterActivity extends BaseActivity implements View.OnClickListener{
	private EditText mEmailEdt, mPwdEdt, mRePwdEdt;
	private Button mRegBtn;
	private TextView mLoginNowTxt;
	private UserInfoService userInfoService = null;
	private GenericTask regTask;	
	/**
	 * Written by RegGenericTask on its worker thread and read by regListener afterwards; set back
	 * to null once a successful reply has been consumed.
	 */
	private HashMap<String, String> resultMap = null;
	private ImageButton mWord, mSetting,mHind,mBack;
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest_register);
		
		initView();
		initListener();
	}

	@Override
	protected void initView() {
		mEmailEdt = (EditText) findViewById(R.id.username_edt);
		mPwdEdt = (EditText) findViewById(R.id.pwd_edt);
		mRePwdEdt = (EditText) findViewById(R.id.pwd_re_edt);
		mRegBtn = (Button) findViewById(R.id.reg_btn_submit);
		mLoginNowTxt = (TextView) findViewById(R.id.login_now_txt);
		
		mWord = (ImageButton) findViewById(R.id.topbar_right_word);
		mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
		mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
		mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
		mTitle = (TextView) findViewById(R.id.topbar_center_txt);
		
		// The top bar is a shared layout: here only the back arrow and the title show, and
		// settings stays INVISIBLE so it still takes up its space.
		mWord.setVisibility(View.GONE);
		mHind.setVisibility(View.GONE);
		
		mBack.setVisibility(View.VISIBLE);
		mBack.setImageResource(R.drawable.back);
		mSetting.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.reg_txt);
	}

	@Override
	protected void initListener() {
		mRegBtn.setOnClickListener(this);
		mLoginNowTxt.setOnClickListener(this);
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.reg_btn_submit) {
			reg();
		} else if (id == R.id.login_now_txt) {
			nowLogin();
		} else if (id == R.id.topbar_left_hs) {
			finish();
		}

	}

	/**
	 * A task starts only when regValidate passes and the network is reachable; the dialog is built
	 * with the task and shown before execute, so it covers the whole request.
	 */
	private void reg() {
		String email = mEmailEdt.getText().toString();
		String pwd = mPwdEdt.getText().toString();
		String rePwd = mRePwdEdt.getText().toString();
		if (regValidate(email, pwd, rePwd)) {
			if (!HttpUtils.isNetworkValid(this)) {
				Toast.makeText(getBaseContext(), getString(R.string.error_network_unavailable), Toast.LENGTH_LONG).show();
			} else {
				regTask = new RegGenericTask();
				regTask.setListener(regListener);
				TaskParams params = new TaskParams();
				params.put("email", email);
				params.put("pwd", pwd);
				// nemail is the email MyApplication currently holds, sent next to the newly
				// entered email.
				params.put("nemail", MyApplication.getInstance().getEmail());
				mDialog = LoadingDialogUtil.getLoadingDialog(this, "", true,
						false, regTask);
				mDialog.show();
				regTask.execute(params);
			}
		}
	}

	/**
	 * Result is OK only when the reply is non-null and its "Success" entry is empty or missing;
	 * any other reply, a null reply or an HttpException gives FAILED.
	 */
	private class RegGenericTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				// Created on first use and reused by later registration attempts in this activity.
				if (userInfoService == null) {
					userInfoService = new UserInfoService();
				}
				TaskParams param = params[0];
				String email = param.getString("email");
				String pwd = param.getString("pwd");
				String nemail = param.getString("nemail");
				String laguage = MyApplication.getInstance().getLanguage();
				resultMap = userInfoService.guestRegister(
						BasicUtils.getUniqueCode(getBaseContext()), email,nemail,
						pwd, laguage,MyApplication.getInstance().getProductId());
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
	}

	/**
	 * Runs after RegGenericTask ends and reads the resultMap it left behind.
	 */
	private TaskListener regListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (TaskResult.OK == result) {
				// The trailing true and 1 match what LoginActivity passes for an email login.
				UserInfoUtil.getInstance(GuestRegisterActivity.this).setUserInfo(
						resultMap.get("Uid"), 
						resultMap.get("Email"), 
						resultMap.get("Nickname"), 
						resultMap.get("Picture"), 
						true, 1);
				MyApplication.getInstance().setUid(resultMap.get("Uid"));
				MyApplication.getInstance().setEmail(resultMap.get("Email"));
				MyApplication.getInstance().setIsGuest(1);
				resultMap = null;
				clearDialog();
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				clearDialog();
				String loginResultMsg = getString(R.string.error_network_unavailable);
				// A non-null map on failure means the server answered, so its "Message" goes onto
				// the email field; a null map falls back to the network-unavailable text as a
				// toast.
				if (resultMap != null) {
					loginResultMsg = resultMap.get("Message");
					mEmailEdt.setError(loginResultMsg);
					mEmailEdt.requestFocus();
				} else {
					UIUtils.showToast(GuestRegisterActivity.this, loginResultMsg, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		public String getName() {
			return null;
		}

	};

	/**
	 * Every field is checked before returning, so each invalid field gets its own error, and focus
	 * goes to the last one that failed in the order password, confirmation, email. For example, an
	 * empty password with a valid email focuses the password field, while an empty password plus a
	 * malformed email focuses the email field.
	 */
	private boolean regValidate(String email, String pwd, String rePwd) {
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
		if (!rePwd.equals(pwd)) {
			mRePwdEdt.setError(getString(R.string.pwd_error_different));
			focusView = mRePwdEdt;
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
		// focusView is non-null here because every branch that sets cancel also sets it.
		if (cancel) {
			focusView.requestFocus();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Closes this screen and returns to whatever started it; no login happens here.
	 */
	private void nowLogin() {
		finish();
	}
}
