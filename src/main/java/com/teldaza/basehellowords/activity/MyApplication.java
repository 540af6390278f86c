/*
 * Acts as the process-wide hub the app's screens share. On creation it registers itself as the
 * static instance, opens the database helper, configures analytics and the image loader, and
 * becomes the default handler for uncaught exceptions. User and product values (email, uid, guest
 * flag, language, product id, category) are read on first access from UserInfoUtil, LaguageUtils
 * or ConfigUtil and then cached in fields. The setters only overwrite that cache and persist
 * nothing. A LinkedList serves as a manual activity stack that screens push onto and remove from,
 * so activities can be found or finished by class.
 */
package com.teldaza.basehellowords.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.db.MyDbHelper;
import com.teldaza.basehellowords.utils.ConfigUtil;
import com.teldaza.basehellowords.utils.LaguageUtils;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.utils.UserInfoUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Iterator;
import java.util.LinkedList;

public class MyApplication extends MultiDexApplication implements Thread.UncaughtExceptionHandler {

    private static MyApplication application = null;

    private MyDbHelper myDbHelper = null;// 数据库帮助类

    private String language = null;// 语言

    /**
     * -1 marks the value as not yet loaded; getIsGuest returns any other value as cached.
     */
    private int isGuest = -1;// 游客

    private String email;

    private String uid;
    /**
     * The last element is the top of the stack, where pushAty appends; lookups by class scan from
     * the first, oldest element.
     */
    private LinkedList<Activity> allAtys; // 栈，用于回退到指定的Activity

    private ImageLoader imageLoader; // ImageLoader
    private String productId;
    /**
     * -1 means not yet computed; getCategoryFlag replaces it with 0, 1 or 2.
     */
    private int isCategory = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that getInstance returns this object, not a new one, to
        // code that runs during the rest of start-up.
        application = this;
        // From here on, an exception that no thread catches goes to uncaughtException below, which
        // relaunches the app.
        Thread.setDefaultUncaughtExceptionHandler(this);
        myDbHelper = MyDbHelper.getInstance(application);
        // The helper is opened here and not closed in this class; getMyDbHelper opens a new one
        // only if the field was cleared through setMyDbHelper(null).
        myDbHelper.open();

        initAnalytics(); // 统计
        initAty(); // 活动
        initImageLoader(this); // imageloader
    }

    /**
     * 单例
     *
     * @return MyApplication
     */
    public static MyApplication getInstance() {
        // Double-checked lock; once onCreate has run, the field is set and this branch is skipped.
        if (application == null) {
            synchronized (MyApplication.class) {
                if (application == null) {
                    application = new MyApplication();
                }
            }
        }
        return application;
    }


    /**
     * @Title: initAnalytics
     * @Description: 谷歌统计
     * @return: void
     */
    private void initAnalytics() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so hits are batched and sent every 1800 s, which is 30
        // minutes.
        analytics.setLocalDispatchPeriod(1800);
        // The tracker id comes from a string resource; the tracker is not stored, but the
        // auto-tracking and exception reporting set below stay configured on it.
        Tracker tracker = analytics.newTracker(getString(R.string.analytics_str));
        tracker.enableExceptionReporting(true); // 启用未捕获的异常报告
        tracker.enableAdvertisingIdCollection(true); // 启用广告ID收集
        tracker.enableAutoActivityTracking(true); // 跟踪Activity
    }

    private void initImageLoader(Context context) {
        // Loader threads run at NORM_PRIORITY - 2 = 3, only one decoded size per image is kept in
        // memory, and with LIFO the newest queued request loads first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // This global init must happen before any display call; getImageLoader relies on it.
        ImageLoader.getInstance().init(config);
    }

    private void initAty() {
        allAtys = new LinkedList<>();
    }

    /**
     * @Title: getMyDbHelper
     * @Description: 获取数据库
     */
    public MyDbHelper getMyDbHelper() {
        if (myDbHelper == null) {
            myDbHelper = MyDbHelper.getInstance(this);
            myDbHelper.open();
        }
        return myDbHelper;
    }

    /**
     * @param myDbHelper
     * @Title: setMyDbHelper
     * @Description: 设置数据库
     */
    public void setMyDbHelper(MyDbHelper myDbHelper) {
        this.myDbHelper = myDbHelper;
    }

    /**
     * @Title: getEmail
     * @Description: 获取EMAIL
     * @return
     */
    public String getEmail() {
        if (email == null) {
            email = UserInfoUtil.getInstance(this).getEmail();
        }
        return email;
    }

    /**
     * @param email
     * @Title: setEmail
     * @Description: 设置email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @Title: getUid
     * @Description: 获取UID
     * @return
     */
    public String getUid() {
        if (uid == null) {
            uid = UserInfoUtil.getInstance(this).getUid();
        }
        return uid;
    }

    /**
     * @param uid
     * @Title: setUid
     * @Description: 设置UID
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @Title: getIsGuest
     * @Description: 是否游客
     * @return
     */
    public int getIsGuest() {
        // If the stored flag is itself -1, the value is read again on every call.
        if (-1 == isGuest) {
            isGuest = UserInfoUtil.getInstance(getBaseContext()).getIsGuest();
        }
        return isGuest;
    }

    /**
     * @param isGuest
     * @Title: setIsGuest
     * @Description: 设置游客
     */
    public void setIsGuest(int isGuest) {
        this.isGuest = isGuest;
    }

    /**
     * @Title: getLanguage
     * @Description:获取语言版本
     * @return
     */
    public String getLanguage() {
        if (StringUtil.isEmpty(language)) {
            language = LaguageUtils.getLanguage(this);
            // A plain "zh" is rewritten to "zh-hans" and other codes pass through unchanged; an
            // empty result makes the next call read again.
            language = language.equals("zh") ? "zh-hans" : language;
        }
        return language;
    }

    /**
     * @param language
     * @Title: setLanguage
     * @Description:设置语言版本
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @param aty
     * @Title: pushAty
     * @Description: aty入栈
     */
    public void pushAty(Activity aty) {
        allAtys.addLast(aty);
    }

    /**
     * @Title: pollAty
     * @Description: 获取栈顶aty
     * @return
     */
    public Activity pollAty() {
        // Returns the top without removing it; on an empty stack LinkedList.getLast throws
        // NoSuchElementException.
        return allAtys.getLast();
    }

    /**
     * @Title: getActivityByClass
     * @Description: 根据Class返回栈中的Activity
     * @param clazz
     * @return
     */
    public Activity getActivityByClass(Class clazz) {
        Activity activity = null;
        for (Activity aty : allAtys) {
            // Matches only the exact runtime class, not subclasses, and returns the oldest
            // matching instance, or null if there is none.
            if (aty.getClass().equals(clazz)) {
                activity = aty;
                return activity;
            }
        }
        return activity;
    }

    /**
     * @param atyClasses
     * @Title: removeAndFinish
     * @Description: 移除Activity并finish
     */
    public void removeAndFinish(Class... atyClasses) {
        for (int i = 0; i < atyClasses.length; i++) {
            // Only the oldest instance of each class is removed and finished; repeating a class in
            // the arguments removes the next instance of it.
            Activity activity = getActivityByClass(atyClasses[i]);
            if (activity != null) {
                allAtys.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * @Title: removeAty
     * @Description: 移除Activity
     * @return
     */
    public boolean removeAty(Activity activity) {
        boolean b = false;
        // Removes the activity only when it is on top of the stack; otherwise the stack is left as
        // it is and false is returned.
        if (pollAty().equals(activity)) {
            allAtys.remove(activity);
            b = true;
        }
        return b;
    }

    /**
     * @Title: getAllAtys
     * @Description: 获取所有的Activity
     * @return
     */
    public LinkedList<Activity> getAllAtys() {
        // The live list is returned, so a caller's changes alter the stack itself.
        return allAtys;
    }

    /**
     * @Title: getImageLoader
     * @Description: 获取ImageLoader
     * @return
     */
    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // ImageLoader.getInstance gives the same global instance that initImageLoader
            // configured.
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * @param imageLoader
     * @Title: setImageLoader
     * @Description: 设置ImageLoader
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * @Title: getProductID
     * @Description: 获取产品ID
     */
    public String getProductId() {
        if (productId == null) {
            productId = ConfigUtil.getString(getBaseContext(), "PRODUCT_ID");
        }
        return productId;
    }

    /**
     * @Title: getCategoryFlag
     * @Description: 获取产品分类
     */
    public int getCategoryFlag() {
        if (isCategory == -1) {
            String productId = getProductId();
            // Example: "Word_Android" gives 2, either of the two ids on this line gives 1, and any
            // other id gives 0; the result is cached after the first call.
            if (productId.equals("Word_Life_android") || productId.equals("Word_Business_android")) {
                isCategory = 1;
            } else if (productId.equals("Word_Android")) {
                isCategory = 2;//Base
            } else {
                isCategory = 0;
            }
        }
        return isCategory;
    }

    /**
     * @param productId
     * @Title: setProductID
     * @Description: 设置产品ID
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The launch intent targets the package's launcher activity; NEW_TASK is required because
        // the start comes from the application context rather than from an activity.
        Intent LaunchIntent = getPackageManager().
                getLaunchIntentForPackage(getPackageName());
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(LaunchIntent);
    }

}
