/*
 * Exercises a course's check points end to end. Each test starts the app through launch(), steers
 * it with the Flows helpers, and checks both what the screens show and which paths the app
 * requested, using Server.requestLog() and count(). The waiting helpers (waitFor, shows, toast,
 * practice, ring) run the app in small steps until a condition holds, then assert it, so a
 * condition that never comes true fails after a bounded number of steps instead of hanging.
 * quiet() and restart() share the static field last. restart() ends the old screens and launches
 * again over the same app data, which is how the tests check what the app stored.
 */
package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.CourseSelectActivity;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.NewWordActivity;
import com.teldaza.basehellowords.activity.SettingActivity;
import com.teldaza.basehellowords.activity.WordActivity;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.FileUtils;
import com.teldaza.basehellowords.view.RoundProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.Server;

/** The check points of a course on both course screens (CheckPointsActivity and WordPracticeActivity). */
@RunWith(RobolectricTestRunner.class)
public class CheckPointTest {
	/**
	 * The newest Host from launch(). quiet() runs only this one, so when a test starts several
	 * Hosts, only the last is drained.
	 */
	private static Host last;

	/**
	 * Drains the last start after every test, so its late requests never land in the log counts of
	 * the next test.
	 */
	@After
	public void tearDown() {
		quiet();
	}

	@Test
	public void bothScreensShowTheCourseCheckPointsAndProgress() throws Exception {
		Host host = launch();
		CheckPointsActivity points = Flows.openCourse(host, 1, 0);
		// The card screen also shows the "1-3" row; the grid-screen list asserted after the
		// restart lacks it.
		assertEquals(List.of("Getting Around", "Demo", "0/18", "Start learning", "1-3", "1", "Transport", "2", "Places",
				"3", "Time"), shows(host, points, "Time"));
		assertTrue(Server.requestLog().containsAll(List.of("wordpass/course/version", "wordpass/checkpoint/list",
				"img/avatar.png", "wordpass/checkpoint/sync", "wordpass/word/sync")));

		// Opened without a check point that the device lost, the course shows it again once a tap on
		// the screen reloads the list from the server.
		MyApplication.getInstance().getMyDbHelper().delete("check_point", "cpid = ?", new String[] { "9" });
		points.findViewById(R.id.topbar_left_hs).performClick();
		Flows.tapRow(host, host.until(CourseCategoryActivity.class).findViewById(R.id.course_list_select), 1);
		Flows.tapRow(host, host.until(CourseSelectActivity.class).findViewById(R.id.course_list_select), 0);
		points = host.until(CheckPointsActivity.class);
		assertFalse(shows(host, points, "Places").contains("Time"));
		// Drains the reopening's requests, so the only work the tap on R.id.main starts is the
		// reload that brings "Time" back.
		quiet();
		points.findViewById(R.id.main).performClick();
		shows(host, points, "Time");

		// The next start opens the saved course on the grid screen, from the stored check points.
		int fetched = count("wordpass/checkpoint/list");
		WordPracticeActivity practice = practice(host = restart(host));
		assertEquals(List.of("Getting Around", "Demo", "0/18", "Start learning", "1", "Transport", "2", "Places", "3",
				"Time"), shows(host, practice, "Time"));
		// An unchanged count proves the restarted app took the check points from storage instead
		// of asking for the list again.
		assertEquals(fetched, count("wordpass/checkpoint/list"));
	}

	@Test
	public void aLockedCourseOpensOnlyItsFirstCheckPointOnTheGrid() throws Exception {
		Host first = launch();
		CheckPointsActivity cards = Flows.openCourse(first, 0, 1);
		// On the card screen a long press that offers no clearing opens nothing either.
		longPress(first, ring(first, cards, "Drinks"));
		// Gives any screen the long press might start time to come up before the top activity is
		// checked.
		first.run(1500);
		assertSame(cards, first.top());
		Host host = restart(first);
		WordPracticeActivity practice = practice(host);
		// On the grid screen this locked course refuses "Drinks" with no_unlock, while "Food"
		// below opens WordActivity.
		ring(host, practice, "Drinks").performClick();
		toast(host, practice.getString(R.string.no_unlock));
		assertSame(practice, host.top());

		// A long press asks to clear the cache and opens nothing.
		longPress(host, ring(host, practice, "Food"));
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(clear.isShowing());
		host.run(1500);
		assertSame(practice, host.top());
		// Declining leaves the cache in place, and the plain click that follows still opens the
		// check point.
		clear.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		ring(host, practice, "Food").performClick();
		host.until(WordActivity.class);
	}

	@Test
	public void openingACheckPointDownloadsItsMediaThenShowsItsWords() throws Exception {
		Host host = launch();
		CheckPointsActivity points = Flows.openCourse(host, 1, 0);
		ring(host, points, "Places").performClick();
		WordActivity words = host.until(WordActivity.class);
		assertEquals(6, ((List<?>) words.getIntent().getSerializableExtra("wordItems")).size());
		// After the download of files/data/3/8.zip, the folder holds 12 files under audio and no
		// data.zip.
		File dir = media("2/3/8");
		assertEquals(12, new File(dir, "audio").list().length);
		assertFalse(new File(dir, "data.zip").exists());
		assertTrue(Server.requestLog().containsAll(List.of("wordpass/checkpoint/version", "wordpass/word/list",
				"wordpass/resource/url", "files/data/3/8.zip")));

		// Opened again, it takes its words and media from the device.
		words.findViewById(R.id.topbar_left_hs).performClick();
		host.until(CheckPointsActivity.class);
		// Marks the log size, so the sublist below holds only the second opening's requests: the
		// version check and nothing else.
		int requests = Server.requestLog().size();
		ring(host, points, "Places").performClick();
		host.until(WordActivity.class);
		assertEquals(List.of("wordpass/checkpoint/version"), Server.requestLog().subList(requests,
				Server.requestLog().size()));

		// WordActivity kept it as the check point to continue, which the next start marks.
		WordPracticeActivity practice = practice(host = restart(host));
		shows(host, practice, "Time");
		// "2" is missing because the check point to continue shows no number, the same effect flag
		// 1 has in the broadcast test.
		assertEquals(List.of("1", "Transport", "Places", "3", "Time"),
				Host.texts(practice.findViewById(R.id.word_parctice_cp_gv)));
	}

	/** New versions on the server clear what changed: a check point's words and media, a course's check points. */
	@Test
	public void newVersionsFromTheServerClearWhatChanged() throws Exception {
		Host host = launch();
		CheckPointsActivity points = placesOpenedOnce(host);
		// The finally block publishes the starting versions again, so later tests see the data
		// they expect even if an assertion fails.
		try {
			Server.publish(false, "8", "1.1.1");
			int requests = Server.requestLog().size();
			// After the first publish, opening "Places" must ask for its word list and its zip
			// again; after the second, the restart must ask for the check point list.
			ring(host, points, "Places").performClick();
			host.until(WordActivity.class);
			assertTrue(Server.requestLog().subList(requests, Server.requestLog().size())
					.containsAll(List.of("wordpass/word/list", "files/data/3/8.zip")));

			Server.publish(true, "3", "1.2");
			requests = Server.requestLog().size();
			shows(host = restart(host), practice(host), "Places");
			assertTrue(Server.requestLog().subList(requests, Server.requestLog().size())
					.contains("wordpass/checkpoint/list"));
		} finally {
			Server.publish(false, "8", "1.0.0");
			Server.publish(true, "3", "1.1");
		}
	}

	/**
	 * The server is down when the check point's media is asked for: its words are on the device,
	 * but the user removed its media folder, so only the download URL is asked for, and the server
	 * gives none.
	 */
	@Test
	public void aDownloadTheServerRefusesShowsDownloadFailed() throws Exception {
		Host host = launch();
		CheckPointsActivity points = placesOpenedOnce(host);
		File dir = media("2/3/8");
		FileUtils.deleteDir(dir);
		Server.stop();
		try {
			ring(host, points, "Places").performClick();
			toast(host, points.getString(R.string.error_download_failed));
			assertSame(points, host.top());
			// A refused download leaves no folder behind.
			assertFalse(dir.exists());
		} finally {
			// Restarted in finally, so a failed assertion does not leave later tests without a
			// server.
			Server.start();
		}
	}

	@Test
	public void aLongPressClearsTheCacheOnBothScreensAndOpeningAgainDownloadsAgain() throws Exception {
		Host host = launch();
		CheckPointsActivity points = placesOpenedOnce(host);
		File dir = media("2/3/8");
		assertTrue(dir.exists());

		longPress(host, ring(host, points, "Places"));
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the clear_buffer string, a hyphen, and the check point name.
		assertEquals(points.getString(R.string.clear_buffer) + "-Places", shadowOf(clear).getMessage());
		host.run(1500);
		assertSame(points, host.top());
		clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(host, points.getString(R.string.clearcache_success));
		assertFalse(dir.exists());

		// The grid screen of the next start: opening downloads again, and a long press clears it.
		WordPracticeActivity practice = practice(host = restart(host));
		// Counted before opening, so the +1 below proves exactly one new download.
		int downloads = count("files/data/3/8.zip");
		ring(host, practice, "Places").performClick();
		host.until(WordActivity.class).findViewById(R.id.topbar_left_hs).performClick();
		host.until(WordPracticeActivity.class);
		assertEquals(downloads + 1, count("files/data/3/8.zip"));
		assertTrue(dir.exists());
		longPress(host, ring(host, practice, "Places"));
		host.run(1500);
		assertSame(practice, host.top());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(host, practice.getString(R.string.clearcache_success));
		assertFalse(dir.exists());
	}

	/**
	 * Two devices of one account: the other device is played by plain requests to the server, as
	 * that device's app sends them; this test's app data directory is the new device.
	 */
	@Test
	public void progressIsSyncedBetweenTwoDevicesOfOneAccount() throws Exception {
		// This test posts to the server before any launch, so it starts the server itself.
		Server.start();
		// The nanoTime suffix gives each run a new account, so the registration never meets an
		// address already used.
		String email = "sync" + System.nanoTime() + "@vocabapp.example";
		post("wordpass/user/register", "email", email, "password", "secret1");
		// Progress 0.5 for cpid 5 is what the Drinks ring later draws as 50; 0.3 for cpid 6
		// likewise becomes 30 on "At the Restaurant".
		post("wordpass/checkpoint/sync", "email", email, "bid", "2",
				"records", "[{\"Cpid\":\"5\",\"Bid\":\"2\",\"Progress\":\"0.5\",\"Status\":1,\"IsChange\":1}]");
		post("wordpass/word/sync", "email", email, "bid", "2", "records",
				"[{\"Wid\":\"25\",\"Cpid\":\"5\",\"rights\":2,\"wrongs\":0,\"statusPlace\":0},"
						+ "{\"Wid\":\"26\",\"Cpid\":\"5\",\"rights\":1,\"wrongs\":1,\"statusPlace\":0}]");

		Host host = launch();
		Flows.toLogin(host);
		Flows.login(host, email, "secret1");
		Flows.tapRow(host, (ListView) host.until(CourseCategoryActivity.class).findViewById(R.id.course_list_select), 0);
		Flows.tapRow(host, (ListView) host.until(CourseSelectActivity.class).findViewById(R.id.course_list_select), 1);
		CheckPointsActivity cards = host.until(CheckPointsActivity.class);
		// After the restart, word 19 is recorded as learnt below, and the count shown moves from
		// 2/18 to 3/18.
		shows(host, cards, "2/18");
		host.await(() -> progress(ring(host, cards, "Drinks")) == 50);
		assertEquals(50, progress(ring(host, cards, "Drinks")));

		// This device grades a test of Food, as the word test does, and the next start uploads it.
		String uid = MyApplication.getInstance().getUid();
		WordDbManager db = new WordDbManager();
		// 0.8f for cpid 4 is checked twice: as 80 on the Food ring after the restart, and as
		// Progress 0.8 on the server.
		db.insertOrUpdateSingleCheckPointProgress(uid, "2", "4", 0.8f);
		WordItem word = new WordItem();
		word.setWid("19");
		word.setIsCorrect(1);
		db.updapteOrInsertSingleWordLearntInfo(word, uid, "4", 3, 0.6f);
		// Meanwhile the other device syncs a progress for At the Restaurant.
		post("wordpass/checkpoint/sync", "email", email, "bid", "2",
				"records", "[{\"Cpid\":\"6\",\"Bid\":\"2\",\"Progress\":\"0.3\",\"Status\":1,\"IsChange\":1}]");
		// The wait below expects the two sync paths together to grow by exactly two requests after
		// the restart.
		int syncs = count("wordpass/word/sync") + count("wordpass/checkpoint/sync");
		Host next = restart(host);
		WordPracticeActivity practice = practice(next);
		assertEquals(80, progress(ring(next, practice, "Food")));
		assertEquals(50, progress(ring(next, practice, "Drinks")));
		shows(next, practice, "3/18");
		next.await(() -> progress(ring(next, practice, "At the Restaurant")) == 30);
		assertEquals(30, progress(ring(next, practice, "At the Restaurant")));
		waitFor(next, () -> count("wordpass/word/sync") + count("wordpass/checkpoint/sync") == syncs + 2);
		// Posting only email and bid gives an answer whose Records are searched by row(); word 19
		// must reach the server with Rights 1.
		JsonObject food = row(post("wordpass/checkpoint/sync", "email", email, "bid", "2"), "Cpid", "4");
		assertEquals(0.8f, food.get("Progress").getAsFloat(), 0.001f);
		JsonObject learnt = row(post("wordpass/word/sync", "email", email, "bid", "2"), "Wid", "19");
		assertEquals(1, learnt.get("Rights").getAsInt());
	}

	@Test
	public void theTopBarOpensNewWordsAndSettingsAndGoesBackToTheCategories() throws Exception {
		Host host = launch();
		CheckPointsActivity points = Flows.openCourse(host, 1, 0);
		points.findViewById(R.id.topbar_right_word).performClick();
		NewWordActivity newWords = host.until(NewWordActivity.class);
		// bid "3" is the course that openCourse(host, 1, 0) chooses, the same one whose media lie
		// under 2/3/.
		assertEquals("3", newWords.getIntent().getStringExtra("bid"));
		newWords.onBackPressed();
		host.until(CheckPointsActivity.class);

		points.findViewById(R.id.topbar_right_settings).performClick();
		host.until(SettingActivity.class).onBackPressed();
		host.until(CheckPointsActivity.class);

		// The first back key only raises the press_again_to_exit toast and keeps this screen on
		// top.
		points.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(points.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertSame(points, host.top());
		points.findViewById(R.id.topbar_left_hs).performClick();
		assertEquals(1, host.until(CourseCategoryActivity.class).getIntent().getIntExtra("flag", 0));
	}

	@Test
	public void theWordScreensMoveTheContinueMarkerAndRefreshProgressByBroadcast() throws Exception {
		// course() has the first start choose the course, so the restarted app opens straight on
		// the grid screen.
		Host host = restart(course(1, 0));
		WordPracticeActivity practice = practice(host);
		ring(host, practice, "Time").performClick();
		host.until(WordActivity.class);
		// WordActivity's flag 1 hides the number of the check point to continue.
		View grid = practice.findViewById(R.id.word_parctice_cp_gv);
		waitFor(host, () -> !Host.texts(grid).contains("3"));
		assertEquals(List.of("1", "Transport", "2", "Places", "Time"), Host.texts(grid));

		// The word test's grading stores the progress and sends flag 0.
		new WordDbManager().insertOrUpdateSingleCheckPointProgress(MyApplication.getInstance().getUid(), "3", "9", 0.7f);
		// After 0.7 is stored for cpid 9, the flag 0 broadcast makes the "Time" ring redraw at 70;
		// cpid 9 is the row whose deletion hid "Time" in the first test.
		practice.sendBroadcast(new Intent("com.hs.wordParctice").putExtra("flag", 0).putExtra("currentCheckPoint", 2));
		View time = ring(host, practice, "Time");
		waitFor(host, () -> progress(time) == 70);
	}

	/** Starts the app; the test's end waits for the work it still has in flight. */
	static Host launch() throws IOException {
		// Also stores the Host in last, which quiet() and tearDown use.
		return last = Host.launch();
	}

	/** Runs the last start until it asks the server nothing more, so none of its work reaches the next. */
	static void quiet() {
		// n starts at -1, so the first round always runs; the loop stops once a 500 ms run leaves
		// the log size unchanged, or after 40 rounds (20 s).
		for (int i = 0, n = -1; i < 40 && n != Server.requestLog().size(); i++) {
			n = Server.requestLog().size();
			last.run(500);
		}
	}

	/** A new start of the app on the same device: the open screens end with the old process. */
	/** Chooses the Travel course, opens its "Places" check point (downloading it) and comes back. */
	static CheckPointsActivity placesOpenedOnce(Host host) {
		CheckPointsActivity points = Flows.openCourse(host, 1, 0);
		ring(host, points, "Places").performClick();
		host.until(WordActivity.class).findViewById(R.id.topbar_left_hs).performClick();
		host.until(CheckPointsActivity.class);
		return points;
	}

	/**
	 * Drains the old start first, then ends its screens newest first through pause, stop, destroy,
	 * and grants WRITE_EXTERNAL_STORAGE again before relaunching.
	 */
	static Host restart(Host old) throws IOException {
		quiet();
		for (int i = old.open.size() - 1; i >= 0; i--) {
			old.open.get(i).pause().stop().destroy();
		}
		old.open.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return launch();
	}

	/** Signs in as the demo user and chooses the course at these rows. */
	static Host course(int category, int course) throws IOException {
		Host host = launch();
		Flows.openCourse(host, category, course);
		return host;
	}

	/** The grid screen, once it has loaded and asked for the syncs. */
	static WordPracticeActivity practice(Host host) {
		// Counted before the screen appears, so the wait sees a word sync sent by this start; 1000
		// ms more then run before returning.
		int syncs = count("wordpass/word/sync");
		WordPracticeActivity practice = host.until(WordPracticeActivity.class);
		waitFor(host, () -> count("wordpass/word/sync") > syncs);
		host.run(1000);
		return practice;
	}

	/** Runs the app until the condition holds, for at most 20 s of app time. */
	static void waitFor(Host host, BooleanSupplier done) {
		// Stops as soon as the condition holds; after 400 rounds the final assert turns the
		// timeout into a test failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			host.run(0);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the app until the screen shows these texts; returns all it shows. */
	static List<String> shows(Host host, Activity a, String... texts) {
		View screen = a.getWindow().getDecorView();
		for (int i = 0; i < 400 && !Host.texts(screen).containsAll(List.of(texts)); i++) {
			host.run(0);
		}
		// The failure message lists every text the screen showed, which makes a missing label easy
		// to spot.
		assertTrue(Host.texts(screen).toString(), Host.texts(screen).containsAll(List.of(texts)));
		return Host.texts(screen);
	}

	static void toast(Host host, String text) {
		for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(0);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		// Reset, so a later toast() call cannot match this same toast again.
		ShadowToast.reset();
	}

	static File media(String path) {
		return new File(Environment.getExternalStorageDirectory(), "teldaZa/wordpass/" + path);
	}

	static int count(String path) {
		// Collections.frequency counts only log entries equal to the whole path.
		return Collections.frequency(Server.requestLog(), path);
	}

	/** Holds a finger on the view for a second, then lifts it. */
	static void longPress(Host host, View v) {
		// Both events share one down time and touch point (5, 5). Holding for 1000 ms between them
		// lets the long press fire before the finger lifts.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		host.run(1000);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The percentage a progress ring draws. */
	static int progress(View ring) {
		try {
			// Reads RoundProgressBar's progress field by reflection, because the test needs the
			// drawn value.
			Field f = RoundProgressBar.class.getDeclaredField("progress");
			f.setAccessible(true);
			return f.getInt(ring);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The progress ring of the check point shown with this name, once it shows. */
	static View ring(Host host, Activity a, String name) {
		shows(host, a, name);
		// Climbs from the label through its parents and returns the first ring found in an
		// ancestor's subtree, so the ring nearest the label wins.
		for (View v = find(a.getWindow().getDecorView(), name); v != null; v = (View) v.getParent()) {
			View ring = find(v, null);
			if (ring != null) {
				return ring;
			}
		}
		throw new AssertionError("no check point " + name);
	}

	/** The first view showing this text, or with text null the first progress ring. */
	private static View find(View v, String text) {
		// Depth-first and in child order, so the first match in layout order is returned.
		if (text == null ? v instanceof RoundProgressBar
				: v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The record with this key value in a server answer. */
	static JsonObject row(String answer, String key, String value) {
		// Values are compared as strings, so ids sent as numbers or as text both match.
		for (JsonElement e : JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("Records")) {
			if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
				return e.getAsJsonObject();
			}
		}
		throw new AssertionError(key + " " + value + " not in " + answer);
	}

	/** A form post to the stub server, as the app's requests are sent. */
	static String post(String path, String... params) throws IOException {
		StringBuilder body = new StringBuilder();
		// Parameters alternate name, value; only the values are URL-encoded. For example, ("bid",
		// "2", "email", "a@b") gives bid=2&email=a%40b.
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Server.BASE + path).openConnection();
		// Writing to the output stream makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws for an error status, so a refused post fails the test instead of
		// returning an error body.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
