/*
 * Robolectric tests that drive the settings screen, its sub-screens, the launcher's ad web view
 * and push-notification clicks through a launched app. They check stored preferences, shown texts,
 * dialogs, toasts and the intents the app sends out. Every test starts from Host.launch().
 * settings() reaches SettingActivity through Flows.openCourse and the course screen's settings
 * button, while the web-view tests tap the launcher's ad instead. Outgoing intents are read from
 * the end of host.external, so each assertion sees the intent sent by the step just before it.
 */
package com.teldaza.basehellowords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.teldaza.basehellowords.activity.AboutMeActivity;
import com.teldaza.basehellowords.activity.AdActivity;
import com.teldaza.basehellowords.activity.AppRecommendActivity;
import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.ClearCahceActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.FAQActivity;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.MyWebViewActivity;
import com.teldaza.basehellowords.activity.SettingActivity;
import com.teldaza.basehellowords.activity.StartPageActivity;
import com.teldaza.basehellowords.receiver.MessageReceiver;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The application under test; preferences, strings and the package manager are read through
	 * it, so assertions see the same store the app writes to.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Signs in, opens a course's check points and taps its settings button. */
	private static SettingActivity settings(Host host) {
		// Category 0, course 0 is the course whose check-points screen supplies the top bar's
		// settings button.
		Flows.openCourse(host, 0, 0).findViewById(R.id.topbar_right_settings).performClick();
		return host.until(SettingActivity.class);
	}

	private static Intent lastExternal(Host host) {
		// The last element is the most recent outgoing intent; on an empty list get(-1) throws
		// IndexOutOfBoundsException, so callers use it only after a step that sends one.
		return host.external.get(host.external.size() - 1);
	}

	private static List<String> texts(android.app.Activity a) {
		// Collects texts from the whole decor view, so the top bar's title counts as well as the
		// body.
		return Host.texts(a.getWindow().getDecorView());
	}

	@Test
	public void languageZhIsSentAsZhHansAndListsComeBackInChinese() throws Exception {
		Host host = Host.launch();
		settings(host).findViewById(R.id.setting_app_language).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The language dialog offers four items, and item 1 starts checked before any choice is
		// made.
		assertEquals(4, dialog.getListView().getCount());
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		// Choosing item 0 stores "zh" in preferences, while the application reports "zh-hans", as
		// the two assertions below require.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming restarts through the start page before the category list, which then loads
		// its names in the new language.
		host.until(StartPageActivity.class);
		CourseCategoryActivity categories = host.until(CourseCategoryActivity.class);
		// One second lets the category request answer before the list's texts are read.
		host.run(1000);
		assertEquals("zh", SharedPreferenceUtils.getInstance(app).getSharedKey(Constants.SYSTEM_LANGUAGE));
		assertEquals("zh-hans", MyApplication.getInstance().getLanguage());
		List<String> names = Host.texts(categories.findViewById(R.id.course_list_select));
		assertTrue(names.toString(), names.containsAll(List.of("日常生活", "旅行")));
	}

	@Test
	public void textSizeLargeIsStoredAndClosesSettings() throws Exception {
		Host host = Host.launch();
		settings(host).findViewById(R.id.setting_textsize).performClick();
		// Item 1 is stored as the int 1 under "text_size", the same value WordTest sets to get
		// text scaled by 1.3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.run(100);
		assertEquals(1, SharedPreferenceUtils.getInstance(app).getSharedKeyInt("text_size"));
		// Choosing a size also closes settings, so the check-points screen is on top again.
		assertTrue(host.top() instanceof CheckPointsActivity);
	}

	@Test
	public void aboutShowsNameAndVersionAndOpensTheWebsite() throws Exception {
		Host host = Host.launch();
		settings(host).findViewById(R.id.setting_about_me).performClick();
		AboutMeActivity about = host.until(AboutMeActivity.class);
		assertTrue(texts(about).containsAll(List.of("Hello Words", "V 1.0.0")));
		about.findViewById(R.id.about_me_txt).performClick();
		host.run(100);
		// The tap on the site text leaves the app as a VIEW intent, not as a screen inside it.
		assertEquals(Intent.ACTION_VIEW, lastExternal(host).getAction());
		assertEquals("http://www.lessons.example/", lastExternal(host).getDataString());
	}

	@Test
	public void feedbackMailsTheAppVersionLanguageAndAndroidVersion() throws Exception {
		Host host = Host.launch();
		settings(host).findViewById(R.id.setting_feedback).performClick();
		host.run(100);
		Intent chooser = lastExternal(host);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(Constants.FEEDBACK_EMAIL_TO, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must hold app name, version, language and OS release in this order, each on its
		// own line; contains() checks the block as one string, so any change of order or separator
		// fails it.
		assertTrue(text, text.contains("app name:" + app.getString(R.string.local_main_hsk) + "\nversion:V 1.0.0\nlanguage:en\nfrom:android " + Build.VERSION.RELEASE));
	}

	@Test
	public void updateIsOfferedWhenTheServerIsNewerElseLatestVersionToast() throws Exception {
		Host host = Host.launch();
		SettingActivity settings = settings(host);
		// Holding the dialog that was latest before the tap lets assertNotSame prove the update
		// check opened a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		settings.findViewById(R.id.setting_update_version).performClick();
		host.run(1000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, offer);
		assertEquals(app.getString(R.string.update_title), shadowOf(offer).getMessage());
		// Cancelable, with a visible negative button, the offer can be declined.
		assertTrue(shadowOf(offer).isCancelable());
		assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals("http://www.lessons.example/download", lastExternal(host).getDataString());

		// Raising the installed versionName to 1.1.0 means the server no longer reports a newer
		// version, so the second check must open no dialog (the offer stays latest) and show a
		// toast.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
		settings.findViewById(R.id.setting_update_version).performClick();
		host.run(1000);
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.setting_is_new_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recommendedAppsAreListedAndTheConfirmedOneOpens() throws Exception {
		Host host = Host.launch();
		settings(host).findViewById(R.id.setting_recommend).performClick();
		AppRecommendActivity apps = host.until(AppRecommendActivity.class);
		host.run(1000);
		ListView list = apps.findViewById(R.id.word_lv);
		// Each row gives its name and then its description, for two apps.
		assertEquals(List.of("Word Life", "Everyday Chinese words.", "Word Business", "Chinese words for the office."),
				Host.texts(list));
		// The icon of each row is fetched from the stub server.
		assertTrue(Server.requestLog().containsAll(List.of("img/app1.png", "img/app2.png")));
		// Row 1 is the second app, so confirming opens its page, ending in apps/2.
		Flows.tapRow(host, list, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confim_download_apk), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals(Intent.ACTION_VIEW, lastExternal(host).getAction());
		assertEquals("http://www.lessons.example/apps/2", lastExternal(host).getDataString());
	}

	@Test
	public void recommendedAppsShowTheErrorPanelWithTheServerDownAndRetry() throws Exception {
		Host host = Host.launch();
		SettingActivity settings = settings(host);
		// The server stops only after settings() so sign-in and course loading still succeed; the
		// finally restarts it even if an assertion fails, since later tests share it.
		Server.stop();
		AppRecommendActivity apps;
		try {
			settings.findViewById(R.id.setting_recommend).performClick();
			apps = host.until(AppRecommendActivity.class);
			host.run(1000);
			// With the server down, lin_loading stays visible as the error panel and a network
			// toast appears.
			assertEquals(View.VISIBLE, apps.findViewById(R.id.lin_loading).getVisibility());
			assertEquals(app.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
		} finally {
			Server.start();
		}
		// Tapping the main panel retries the request; with the server back the panel hides and
		// both apps load.
		apps.findViewById(R.id.main).performClick();
		host.run(1000);
		assertEquals(View.GONE, apps.findViewById(R.id.lin_loading).getVisibility());
		assertEquals(2, ((ListView) apps.findViewById(R.id.word_lv)).getAdapter().getCount());
	}

	@Test
	public void clearCacheAndFaqScreensShowTheirTextAndGoBack() throws Exception {
		Host host = Host.launch();
		SettingActivity settings = settings(host);
		settings.findViewById(R.id.setting_clearcache).performClick();
		ClearCahceActivity cache = host.until(ClearCahceActivity.class);
		assertTrue(texts(cache).containsAll(List.of("Clear cache", app.getString(R.string.clearcache_hint))));
		cache.findViewById(R.id.topbar_left_hs).performClick();
		// assertSame shows that back finished the sub-screen and returned to the same settings
		// instance, not a new one.
		assertSame(settings, host.until(SettingActivity.class));
		settings.findViewById(R.id.setting_faq).performClick();
		FAQActivity faq = host.until(FAQActivity.class);
		assertTrue(texts(faq).containsAll(List.of("FAQ", app.getString(R.string.faq_content))));
		faq.findViewById(R.id.topbar_left_hs).performClick();
		assertSame(settings, host.until(SettingActivity.class));
	}

	/** From the launcher: the user taps the ad once its picture has loaded. */
	private static MyWebViewActivity webView(Host host) {
		AdActivity ad = (AdActivity) host.top();
		// Taps every 50 ms, at most 100 times (about 5 s), until a screen other than the ad is on
		// top.
		for (int i = 0; i < 100 && host.top() == ad; i++) {
			ad.findViewById(R.id.start_page_ad_img).performClick();
			host.run(50);
		}
		return host.until(MyWebViewActivity.class);
	}

	private static Object call(WebView wv, String method, Object... args) throws Exception {
		// The bridge object registered under "HSJS" is searched by method name only, so the first
		// public method with that name is invoked and overloads are not told apart.
		Object hsjs = shadowOf(wv).getJavascriptInterface("HSJS");
		for (java.lang.reflect.Method m : hsjs.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(hsjs, args);
			}
		}
		// Reached only when no public method of the bridge has that name.
		throw new NoSuchMethodException(method);
	}

	@Test
	public void webViewLoadsTheStartPageAndItsBridgeOpensBrowserOrSkips() throws Exception {
		Host host = Host.launch();
		MyWebViewActivity web = webView(host);
		WebView wv = web.findViewById(R.id.wv);
		// The start page URL carries the language, the application's product id and browser=1.
		assertEquals("http://api.vendor.example/common/start/page?language=en&productID="
				+ MyApplication.getInstance().getProductId() + "&browser=1", shadowOf(wv).getLastLoadedUrl());
		call(wv, "gotoBrowser", "http://www.lessons.example/offer");
		host.run(100);
		assertEquals(Intent.ACTION_VIEW, lastExternal(host).getAction());
		assertEquals("http://www.lessons.example/offer", lastExternal(host).getDataString());
		// A link from the page opens outside as a browsable VIEW intent, while the web view stays
		// on top.
		assertTrue(lastExternal(host).hasCategory(Intent.CATEGORY_BROWSABLE));
		assertSame(web, host.top());
		// skipAd moves on to the start page and destroys the web view.
		call(wv, "skipAd");
		host.until(StartPageActivity.class);
		assertTrue(web.isDestroyed());
	}

	/** How many times the app asked to open the start page since the last call. */
	static int startPageOpenings(Activity screen) {
		// Idling the main looper first runs posted work, so starts it makes are recorded before
		// counting.
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		// Each call to getNextStartedActivityForResult removes the start it returns, so a later
		// call counts only newer starts; other activities are drained but not counted.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(screen).getNextStartedActivityForResult()) != null;) {
			n += StartPageActivity.class.getName().equals(i.intent.getComponent().getClassName()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void webViewBackErrorOrTimeOutOpenTheStartPageOnce() throws Exception {
		// way 0 presses back, way 1 reports a load error and way 2 lets a load time out, each on a
		// fresh launch.
		for (int way = 0; way < 3; way++) {
			MyWebViewActivity web = webView(Host.launch());
			WebView wv = web.findViewById(R.id.wv);
			WebViewClient client = shadowOf(wv).getWebViewClient();
			String url = shadowOf(wv).getLastLoadedUrl();
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			// Drains the starts made so far, so the counts below begin at zero.
			startPageOpenings(web);
			if (way == 0) {
				assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			} else if (way == 1) {
				client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
			} else {
				// A redirect starts the page twice before it finishes; a later page never finishes.
				// The time-outs run on a java.util.Timer, in real time.
				client.onPageStarted(wv, url, null);
				client.onPageStarted(wv, url, null);
				client.onPageFinished(wv, url);
				// After the doubled start and one finish, 7 s pass; the third start then gets 8.5
				// s with no opening, and 7 s more (15.5 s in all) lets its time-out open the start
				// page.
				Thread.sleep(7000);
				client.onPageStarted(wv, url, null);
				Thread.sleep(8500);
				assertEquals(0, startPageOpenings(web));
				Thread.sleep(7000);
			}
			// Each way opens the start page exactly once and finishes the web view.
			assertEquals("way " + way, 1, startPageOpenings(web));
			assertTrue(web.isFinishing());
			// A second back and a late time-out error after finishing must not open the start page
			// again.
			web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			client.onReceivedError(wv, WebViewClient.ERROR_TIMEOUT, "time-out", url);
			assertEquals(0, startPageOpenings(web));
		}
	}

	/** The push service's broadcast for a clicked notification that names this activity. */
	private void pushClicked(Host host, String activity) {
		// The broadcast goes straight to MessageReceiver through its explicit component, with the
		// clicked-notification type, actionType 0 and the named activity as extras.
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
				.setComponent(new ComponentName(app, MessageReceiver.class))
				.putExtra("type", XGPushBaseReceiver.TYPE_NOTIFACTION_CLICKED)
				.putExtra("actionType", 0L).putExtra("activity", activity));
		// 200 ms lets the receiver's work run before the top screen is read.
		host.run(200);
	}

	@Test
	public void pushClickOpensTheStartPageOnlyForDefaultActivityWhenTheAppIsNotInFront() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = Flows.openCourse(host, 0, 0);
		// While the app is in front, even a click naming defaultActivity leaves the current screen
		// on top.
		pushClicked(host, "defaultActivity");
		assertSame(points, host.top());

		// The user presses Home: the screen stops and the system ranks the app's process as cached.
		host.open.get(host.open.size() - 1).pause().stop();
		// The shadow ActivityManager is given a single process entry for this package at cached
		// importance, so the app is seen as not in front.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), Process.myPid(), new String[] { app.getPackageName() });
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		// In the background, a click naming any other activity still changes nothing; only
		// defaultActivity opens the start page.
		pushClicked(host, "otherActivity");
		assertSame(points, host.top());
		pushClicked(host, "defaultActivity");
		host.until(StartPageActivity.class);
	}
}
