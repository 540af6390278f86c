/*
 * Runs the settings screen as one click dispatcher over its buttons: back, about, feedback email,
 * exit, recommendations, update check, language, text size, cache management and FAQ. Exit and
 * language change both finish every activity the application object tracks and then start a fresh
 * entry screen. The update check runs UpdateVersionTask in the background and stores the server
 * reply in versionResultMap, which updateVersionListener reads on the UI thread and then clears.
 * The language dialog keeps the user's pending choice in LanguageSelectIndex until confirm is
 * pressed.
 */
package com.teldaza.basehellowords.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.teldaza.basehellowords.utils.LaguageUtils;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.ThreadPoolUtil;
import com.teldaza.basehellowords.utils.UIUtils;
import com.teldaza.basehellowords.utils.UserInfoUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * 设置界面
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mWord;
    private ImageButton mSetting;
    private ImageButton mHind;
    private ImageButton mBack;
    private TextView mTitle;

    private Button mFeedBack;
    private Button mAbout;
    private Button mEvaluation;
    private Button mRecommend;
    private Button mExit;
    private Button mUpdateVersion;
    private Button mLanguageBtn;

    private GenericTask mUpdateVersionTask;
    /**
     * The choice pending in the language dialog: it is reset to the current language each time the
     * dialog opens and updated by each radio tap.
     */
    private int LanguageSelectIndex = 0;
    /**
     * Written by UpdateVersionTask and read and cleared by updateVersionListener. After a failure,
     * a non-null map means the server did answer.
     */
    private HashMap<String, String> versionResultMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initListener();
    }

    @Override
    protected void initView() {
        mWord = (ImageButton) findViewById(R.id.topbar_right_word);
        mSetting = (ImageButton) findViewById(R.id.topbar_right_settings);
        mHind = (ImageButton) findViewById(R.id.topbar_left_hind);
        mTitle = (TextView) findViewById(R.id.topbar_center_txt);
        mBack = (ImageButton) findViewById(R.id.topbar_left_hs);
        mAbout = (Button) findViewById(R.id.setting_about_me);
        mFeedBack = (Button) findViewById(R.id.setting_feedback);
        mUpdateVersion = (Button) findViewById(R.id.setting_update_version);
        mEvaluation = (Button) findViewById(R.id.setting_evaluation);
        mRecommend = (Button) findViewById(R.id.setting_recommend);
        mLanguageBtn = (Button) findViewById(R.id.setting_app_language);
        mExit = (Button) findViewById(R.id.setting_exit);
        TextView mVersion = (TextView) findViewById(R.id.setting_app_version);
        TextView mAppName = (TextView) findViewById(R.id.setting_app_name);
        mHind.setVisibility(View.GONE);
        mWord.setVisibility(View.GONE);
        mBack.setImageResource(R.drawable.back);
        mBack.setVisibility(View.VISIBLE);
        mSetting.setVisibility(View.INVISIBLE);
        mTitle.setText(R.string.setting_name);
        mAppName.setText(R.string.app_name);
        // Any error while reading the version name is only logged, so the label keeps its layout
        // text.
        try {
            mVersion.setText("V "+ BasicUtils.getVersionName(getBaseContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initListener() {
        mBack.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mFeedBack.setOnClickListener(this);
        mEvaluation.setOnClickListener(this);
        mRecommend.setOnClickListener(this);
        mExit.setOnClickListener(this);
        mUpdateVersion.setOnClickListener(this);
        mLanguageBtn.setOnClickListener(this);
        // These three rows are looked up only to attach the listener, so they have no fields.
        findViewById(R.id.setting_textsize).setOnClickListener(this);
        findViewById(R.id.setting_clearcache).setOnClickListener(this);
        findViewById(R.id.setting_faq).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 返回
        case R.id.topbar_left_hs:
            finish();
            break;
        // 关于我们
        case R.id.setting_about_me:
            startActivity(new Intent(getBaseContext(), AboutMeActivity.class));
            break;
        // 意见反馈
        case R.id.setting_feedback:
            try {
                // Builds the email body after two blank lines. It holds the app name, "V" plus the
                // version name, the current app language and the Android release, so each report
                // says where it came from.
                StringBuffer text = new StringBuffer();
                text.append("\n\n")
                .append("app name:").append(getString(R.string.local_main_hsk)).append("\n")
                .append("version:").append("V ")
                        .append(BasicUtils.getVersionName(this)).append("\n")
                        .append("language:")
                        .append(MyApplication.getInstance().getLanguage())
                        .append("\n").append("from:android ")
                        .append(android.os.Build.VERSION.RELEASE);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("maillto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        Constants.FEEDBACK_EMAIL_TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Hi");
                emailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());

                // The rfc822 type and the chooser limit the picker to apps that send mail. Any
                // exception while building or starting it is only logged.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent,
                        "Email"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        // 评分
        case R.id.setting_evaluation:
            break;
        // 退出
        case R.id.setting_exit:
            // Exit clears the stored login state, stops the shared thread pool with shutdownNow,
            // and removes the stored touristId before closing the screens.
            UserInfoUtil.getInstance(getBaseContext()).setExitStatus();
            ThreadPoolUtil.getInstance().shutdownNow();
            SharedPreferenceUtils.getInstance(getBaseContext())
                    .setSharedKey("touristId", null);
            LinkedList<Activity> allAtys = MyApplication.getInstance().getAllAtys();
            int size = allAtys.size();
            // Every tracked activity is finished, and the login screen is started on the last
            // iteration. With an empty list, no new screen is started.
            for (int i = 0; i < size; i++) {
                allAtys.get(i).finish();
                if (i == size - 1) {
                    startActivity(new Intent(this, LoginActivity.class));
                }
            }
            break;
        // 推荐
        case R.id.setting_recommend:
            startActivity(new Intent(getBaseContext(),
                    AppRecommendActivity.class));
            break;
            // 更新版本
        case R.id.setting_update_version:
            updateVersion();
            break;
            //语言切换
        case R.id.setting_app_language:
        	// The index read here is both the preselected radio item and the baseline for deciding
        	// on confirm whether anything changed.
        	final int currentLanguageIndex = LaguageUtils.getLanguageIndex();
        	LanguageSelectIndex = currentLanguageIndex;
        	new AlertDialog.Builder(this).setTitle(R.string.language_str)
        								 .setSingleChoiceItems(R.array.language_array, currentLanguageIndex, new DialogInterface.OnClickListener() {
							        		  @Override
											public void onClick(DialogInterface dialog, int which) {
										       LanguageSelectIndex = which;
												
											}})
											.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
												// Confirming the same language does nothing. Indices
												// 0 to 3 map to Chinese, English, Japanese and
												// Korean in the order of language_array.
												if(currentLanguageIndex!=LanguageSelectIndex){
													switch(LanguageSelectIndex){
													case 0: LaguageUtils.changeLanguage(getBaseContext(), "zh",Locale.CHINESE);break;
													case 1: LaguageUtils.changeLanguage(getBaseContext(), "en",Locale.ENGLISH);break;
													case 2: LaguageUtils.changeLanguage(getBaseContext(), "ja",Locale.JAPANESE);break;
													case 3: LaguageUtils.changeLanguage(getBaseContext(), "ko",Locale.KOREAN);	  break;
													}
													// After a change, background work is stopped and
													// every tracked activity is finished. The start page
													// is launched on the last iteration, so the whole
													// app reloads under the new locale.
													ThreadPoolUtil.getInstance().shutdownNow();
													LinkedList<Activity> allAtys = MyApplication.getInstance().getAllAtys();
					        		                int size = allAtys.size();
					        		                for (int i = 0; i < size; i++) {
					        		                    allAtys.get(i).finish();
					        		                    if (i == size - 1) {
					        		                        startActivity(new Intent(SettingActivity.this,StartPageActivity.class)); 
					        		                    }
					        		                }	     												
												
												}	
											
											}
											}).setNegativeButton(R.string.btn_cancel, null).show();
            
            break;
            // Saves text size 0 or 1 under "text_size" and closes settings so the choice takes
            // effect on the screens behind it. Cancel changes nothing.
            case R.id.setting_textsize:
            	//文字大小
            	new AlertDialog.Builder(this).setTitle(R.string.setting_textsize)
                        .setItems(R.array.textsize_array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case 0:
                                    SharedPreferenceUtils.getInstance(getBaseContext()).setSharedKey("text_size", 0);
                                    SettingActivity.this.finish();
                                    break;
                                case 1:
                                    SharedPreferenceUtils.getInstance(getBaseContext()).setSharedKey("text_size", 1);
                                    SettingActivity.this.finish();
                                    break;
                                }
                            }
                        }).setNegativeButton(R.string.btn_cancel, null).show();
            	break;
            case R.id.setting_clearcache:
            	//缓存管理
            	startActivity(new Intent(getBaseContext(), ClearCahceActivity.class));
            	break;
            case R.id.setting_faq:
            	//FAQ
                startActivity(new Intent(getBaseContext(), FAQActivity.class));
            	break;
        }
    }

    /**
     * Handles only OK and FAILED. A CANCELLED result leaves both the dialog and versionResultMap
     * untouched.
     */
    private TaskListener updateVersionListener = new TaskAdapter() {

        @Override
        public String getName() {
            return null;
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                clearDialog();
                // Boolean.valueOf gives true only for the text "true", ignoring case, so a missing
                // or other Must value means an optional update.
                boolean must = Boolean.valueOf(versionResultMap.get("Must"));
                UIUtils.showUpdateVersionDialog(SettingActivity.this.getBaseContext(), versionResultMap.get("AppURL"),must);
                versionResultMap = null;
            } else if (result == TaskResult.FAILED) {
                clearDialog();
                String resultMsg = getString(R.string.error_network_unavailable);
                // FAILED with a reply means the server answered without offering an update, so the
                // "already newest version" text replaces the network error.
                if (versionResultMap != null) {
                    resultMsg = getString(R.string.setting_is_new_version);
                }
                UIUtils.showToast(SettingActivity.this, resultMsg,
                        Toast.LENGTH_SHORT);
                versionResultMap = null;
            }
        }
    };

    /**
     * Asks the server for the current version using the app language, product id and local version
     * name. OK requires a reply whose Success field parses as true.
     */
    private class UpdateVersionTask extends GenericTask {
        @Override
        protected TaskResult _doInBackground(
                TaskParams... params) {
            try {
                UserInfoService service = new UserInfoService();
                String laguage = MyApplication.getInstance().getLanguage();
                // Cancellation is checked before and after the network call, so a cancelled check
                // returns CANCELLED instead of touching the result.
                if (isCancelled()) {
                    return TaskResult.CANCELLED;
                }
                versionResultMap = service
                        .getCurrentVersion(
                                laguage,
                                MyApplication.getInstance()
                                        .getProductId(),
                                String.valueOf(BasicUtils
                                        .getVersionName(getBaseContext())));
                if (isCancelled()) {
                    return TaskResult.CANCELLED;
                }
                if (versionResultMap != null&&Boolean.valueOf(versionResultMap.get("Success"))) {
                    return TaskResult.OK;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return TaskResult.FAILED;
        }
    }

    /**
     * A new task is built for each check and handed to a loading dialog with the checking-update
     * text, which is shown before the task starts.
     */
    private void updateVersion() {
        mUpdateVersionTask = new UpdateVersionTask();
        mUpdateVersionTask.setListener(updateVersionListener);
        mDialog = LoadingDialogUtil.getLoadingDialog(this, getString(R.string.setting_is_check_update), true,
                false, mUpdateVersionTask);
        mDialog.show();
        mUpdateVersionTask.execute();
    }
}
