/*
 * Shows a web start page before the main start screen and makes sure the app moves on to
 * StartPageActivity exactly once. The page URL carries the language and the product id. The page
 * can call back through the "HSJS" JavaScript object to skip ahead or to open a link in an
 * external browser. Every page start arms a 15-second timer that a finished load cancels. A timer
 * firing, a load error, the Back key and skipAd all lead to startApp, whose hasStarted flag lets
 * only the first caller launch the next screen.
 */
package com.teldaza.basehellowords.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.utils.ConfigUtil;
import com.teldaza.basehellowords.utils.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MyWebViewActivity extends Activity {

    private WebView webview;
    private String mUrl = "http://api.vendor.example/common/start/page?";

    private Timer timer;

    /**
     * Set once by startApp; later calls see true and do nothing.
     */
    private boolean hasStarted = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_webview);
        // Without a network connection, the next screen is launched at once.
        if (!HttpUtils.isNetworkValid(this)) {
            startApp();
        }
        webview = (WebView) findViewById(R.id.wv);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getUrl());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // Registered under the name HSJS, so page scripts call HSJS.skipAd() or
        // HSJS.gotoBrowser(url).
        webview.addJavascriptInterface(new JSObject(this), "HSJS");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, redirects included, loads inside this WebView instead of leaving the
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error ends the page and moves on to the next screen.
                startApp();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A completed load cancels the pending time-out, so only a page that never
                // finishes triggers it.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setTimeTask();
            }
        });
    }

    private Handler mHandler;

    private void setTimeTask() {
        // A redirect starts the page again: only the newest start's time-out runs.
        if (timer != null) {
            timer.cancel();
        }
        // Created on the UI thread from onPageStarted, so handleMessage runs there even though the
        // timer posts from its own thread; what == 11 is the time-out signal.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11) {
                    startApp();
                }
                super.handleMessage(msg);
            }
        };
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 11;
                mHandler.sendMessage(msg);
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        };
        // The first run comes after 1000 * 15 = 15000 ms; the 1 ms period never repeats, because
        // run cancels the timer on its first pass.
        timer.schedule(tt, 1000 * 15, 1);
    }

    public void close(View v) {
        // Leaves without calling startApp, so StartPageActivity is not launched from here.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back skips ahead to the next screen instead of going back in the page history.
            startApp();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private String getUrl() {
        String language = MyApplication.getInstance().getLanguage();
        String productId = ConfigUtil.getString(this, "PRODUCT_ID");
        // mUrl already ends with '?', so language zh-hans and product X give
        // "...?language=zh-hans&productID=X&browser=1".
        mUrl += "language=" + language + "&productID=" + productId + "&browser=1";
        return mUrl;
    }

    /**
     * Synchronized because callers run on different threads, the UI thread and the WebView's
     * JavaScript bridge thread.
     */
    public synchronized void startApp() {
        if (!hasStarted) {
            hasStarted = true;
            Intent it = new Intent(MyWebViewActivity.this, StartPageActivity.class);
            startActivity(it);
            finish();
        }
    }

    private class JSObject {

        private Context context;

        public JSObject(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String skipAd() {
            startApp();
            // The fixed string is handed back to the calling script as the return value.
            return "JS call Andorid";
        }

        @JavascriptInterface
        public void gotoBrowser(String url) {
            Log.e("devtag", "devtag----ad url: " + url);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Uri content_url = Uri.parse(url);
            // Any page loaded here can call this, so it opens web addresses only.
            if (!"http".equals(content_url.getScheme()) && !"https".equals(content_url.getScheme())) {
                return;
            }
            intent.setData(content_url);
            // With the component and selector cleared, the system resolves the intent by its
            // action, category and URI.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
