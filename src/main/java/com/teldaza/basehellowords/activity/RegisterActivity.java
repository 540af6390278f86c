/*
 * Runs the registration screen: it checks the email and password fields, sends the sign-up on a
 * background task, and on success signs the user in and picks the next screen. At creation it also
 * starts a separate request that fetches a text for the screen's login label. RegGenericTask
 * writes the server reply into resultMap on a worker thread, and regListener reads that map on the
 * UI thread once the task ends. A result of OK means resultMap holds the user fields, while FAILED
 * with a null map means no reply was parsed.
 */
package com.teldaza.basehellowords.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.UserInfoService;
import com.teldaza.basehellowords.pojo.RegisterTextContent;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 注册界面
 * 
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built lazily on the first registration attempt inside the background task, then reused by
     * later attempts.
     */
    private UserInfoService userInfoService = null;
    private EditText mEmailEdt, mPwdEdt, mRePwdEdt;
    private Button mRegBtn;

    /**
     * Shared between threads: RegGenericTask assigns it in the background and regListener reads it
     * after the task ends. Null on failure means no reply, so the listener falls back to the
     * network-unavailable message.
     */
    private HashMap<String, String> resultMap = null;
    /**
     * A new task replaces this on every attempt that passes validation and the network check.
     */
    private GenericTask regTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Fire-and-forget: this request's only effect is setting the login label later, so
        // starting it before initView does not matter for the views set up below.
        getRegisterTextContent();
        initView();
        initListener();
    }

    @Override
    protected void initView() {
        // The shared top bar keeps only the back button here; the word and hint buttons are
        // removed from the layout, and settings is hidden but still takes its space.
        ImageButton mWord = (ImageButton) findViewById(R.id.topbar_right_word);
        ImageButton mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
        ImageButton mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
        ImageButton mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
        TextView mTitle = (TextView) findViewById(R.id.topbar_center_txt);
        mEmailEdt = (EditText) findViewById(R.id.username_edt);
        mPwdEdt = (EditText) findViewById(R.id.pwd_edt);
        mRePwdEdt = (EditText) findViewById(R.id.pwd_re_edt);
        mRegBtn = (Button) findViewById(R.id.reg_btn_submit);
        mWord.setVisibility(View.GONE);
        mHind.setVisibility(View.GONE);
        mBack.setVisibility(View.VISIBLE);
        mBack.setImageResource(R.drawable.back);
        mBack.setOnClickListener(this);
        mSetting.setVisibility(View.INVISIBLE);
        mTitle.setText(R.string.reg_txt);
    }

    private void getRegisterTextContent() {
        GetRegisterTextContentTask getRegisterTextContent = new GetRegisterTextContentTask();
        getRegisterTextContent.execute();
    }

    @Override
    protected void initListener() {
        mRegBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reg_btn_submit:
            reg();
            break;
        case R.id.topbar_left_hs:
            finish();
            break;
        }
    }

    /**
     * Reads the three fields and starts a registration task only when validation passes and a
     * network is available; otherwise the user sees field errors or a toast and no request is
     * sent.
     */
    private void reg() {
        String email = mEmailEdt.getText().toString();
        String pwd = mPwdEdt.getText().toString();
        String rePwd = mRePwdEdt.getText().toString();
        if (regValidate(email, pwd, rePwd)) {
            if (!HttpUtils.isNetworkValid(this)) {
                Toast.makeText(
                        getBaseContext(),
                        getString(R.string.error_network_unavailable),
                        Toast.LENGTH_LONG).show();
            } else {
                regTask = new RegGenericTask();
                regTask.setListener(regListener);
                TaskParams params = new TaskParams();
                params.put("email", email);
                params.put("pwd", pwd);
                // The running task is handed to the loading dialog, which is shown before
                // execution so it covers the whole request.
                mDialog = LoadingDialogUtil.getLoadingDialog(this, "", true,
                        false, regTask);
                mDialog.show();
                regTask.execute(params);
            }
        }
    }

    /**
     * Runs every check without stopping early, so all bad fields show errors together. Focus goes
     * to the last failing field in check order (password, confirmation, then email). For example,
     * an empty password plus a bad email marks both fields and focuses email.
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
        // Compared exactly, so two empty fields pass this check, while the empty-password check
        // above still rejects them.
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
        // When cancel is true, focusView has always been set by the same branch, so requestFocus
        // is not called on null.
        if (cancel) {
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles both outcomes on the UI thread. On success it stores the user data from resultMap
     * and leaves registration; on failure it dismisses the dialog and reports an error.
     */
    private TaskListener regListener = new TaskAdapter() {

        @Override
        public String getName() {
            return null;
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (TaskResult.OK == result) {
                UserInfoUtil.getInstance(RegisterActivity.this).setUserInfo(
                        resultMap.get("Uid"), resultMap.get("Email"),
                        resultMap.get("Nickname"), resultMap.get("Picture"),
                        true, 1);
                // The uid, email and guest flag are copied into the application object as well as
                // into UserInfoUtil before resultMap is cleared.
                String uid = resultMap.get("Uid");
                MyApplication.getInstance().setUid(uid);
                MyApplication.getInstance().setEmail(resultMap.get("Email"));
                MyApplication.getInstance().setIsGuest(1);
                resultMap = null;
                clearDialog();
                // The login screen is closed as well, so backing out of the next screen does not
                // return to login.
                MyApplication.getInstance().removeAndFinish(LoginActivity.class);
                // The next screen follows the category flag: above 1 it opens the course category
                // list, exactly 1 opens course selection, and 0 or below goes straight to word
                // practice. For example, flag 2 opens CourseCategoryActivity.
                if (MyApplication.getInstance().getCategoryFlag() > 0) {
                    if (MyApplication.getInstance().getCategoryFlag() > 1) {
						startActivity(new Intent(RegisterActivity.this,CourseCategoryActivity.class));
					} else {
						startActivity(new Intent(RegisterActivity.this,CourseSelectActivity.class));
					}
                    finish();
                } else {
                	startActivity(new Intent(RegisterActivity.this,WordPracticeActivity.class)); 
                    finish();
                }
            } else {
                clearDialog();
                
                // When the server replied, its Message is shown as an error on the email field.
                // Without a reply, the default network text is shown as a toast instead.
                String loginResultMsg = getString(R.string.error_network_unavailable);
                if (resultMap != null) {
                    loginResultMsg = resultMap.get("Message");
                    mEmailEdt.setError(loginResultMsg);
                    mEmailEdt.requestFocus();
                } else {
                    UIUtils.showToast(RegisterActivity.this, loginResultMsg,
                            Toast.LENGTH_LONG);
                }
            }
        }
    };

    private class RegGenericTask extends GenericTask {

        /**
         * Runs off the UI thread and only reports the outcome; all reply data goes through the
         * shared resultMap. Only HttpException is caught here and turned into FAILED.
         */
        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            TaskResult result = TaskResult.FAILED;
            try {
                if (userInfoService == null) {
                    userInfoService = new UserInfoService();
                }
                TaskParams param = params[0];
                String email = param.getString("email");
                String pwd = param.getString("pwd");
                String laguage = MyApplication.getInstance().getLanguage();
                resultMap = userInfoService.register(email, pwd, laguage,
                        MyApplication.getInstance().getProductId(),
                        BasicUtils.getUniqueCode(getBaseContext()));
                // A null reply gives FAILED, which the listener shows as a network error.
                if (resultMap == null
                        || !StringUtil.isEmpty(resultMap.get("Success"))) {
                    result = TaskResult.FAILED;
                } else {
                    result = TaskResult.OK;
                }

            } catch (HttpException e) {
                e.printStackTrace();
                result = TaskResult.FAILED;
            }

            return result;
        }

    }

    /**
     * Posts a form request for the register text and returns its content string, or null on any
     * failure or cancellation.
     */
    public class GetRegisterTextContentTask extends AsyncTask<String, Void, String> {
        private RegisterTextContent mContent;

        @Override
        protected String doInBackground(String... params) {
            try {
                // Cancellation is checked before building the request, before sending it and after
                // reading the body, so a cancelled task stops at the next check and returns null.
                if (isCancelled()) {
                    return null;
                } else {
                    List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                    postParams.add(new BasicNameValuePair("apkey", ""));
                    postParams.add(new BasicNameValuePair("language",
                            MyApplication.getInstance().getLanguage()));
                    postParams.add(new BasicNameValuePair("productID",
                            MyApplication.getInstance().getProductId()));
                    postParams.add(new BasicNameValuePair("type", "1"));
                    HttpEntity httpEntity = new UrlEncodedFormEntity(
                            postParams, "utf-8");
                    HttpPost httpPost = new HttpPost(
                            "http://api.wordapp.example/life/text/content");
                    httpPost.setEntity(httpEntity);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParams = httpClient.getParams();
                    // The short connect and read timeouts keep a slow server from holding this
                    // worker for long.
                    HttpConnectionParams.setConnectionTimeout(httpParams, Constants.REQUEST_TIMEOUT_SHORT);
                    HttpConnectionParams.setSoTimeout(httpParams, Constants.SO_TIMEOUT_SHORT);
                    if (isCancelled()) {
                        return null;
                    }
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    // Only HTTP 200 bodies are parsed. Any other status falls through to return
                    // null, which leaves the label unchanged.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(
                                httpResponse.getEntity(), "utf-8");
                        if (isCancelled()) {
                            return null;
                        }
                        if (!TextUtils.isEmpty(result)) {
                            Gson gson = new Gson();
                            mContent = gson.fromJson(result,
                                    RegisterTextContent.class);
                            // The content is used only when the parsed object exists and reports
                            // success.
                            if (mContent != null && mContent.isSuccess()) {
                                return mContent.getContent();
                            }
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The label is written only for a task that was not cancelled and returned a non-empty
            // text.
            if (!isCancelled() && StringUtil.isNotEmpty(result)) {
                ((TextView) findViewById(R.id.login_now_txt)).setText(result);
            }
        }
    }

}
