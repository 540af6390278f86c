/*
 * Each test registers a fresh account, signs in and walks category, course and check point through
 * Flows and tapPoint, landing on the word list of the first check point. Audio is checked through
 * host.played, the recorded paths of played files, and stored state through the app's database
 * managers. Media sit under the external storage folder built by media(); a file deleted there is
 * fetched again into a temp folder under it. A text size preference must be set before openPoint,
 * so the list is built with it.
 */
package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.CourseSelectActivity;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.WordActivity;
import com.teldaza.basehellowords.activity.WordShowActivity;
import com.teldaza.basehellowords.adapter.WordAdapter;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.view.PinyinView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Learning a check point's words: the word list, the word pages and their audio. */
@RunWith(RobolectricTestRunner.class)
public class WordTest {
	/** Where the check points of a course keep their media. */
	static String media(String bcid, String bid) {
		// The path ends with a slash, so callers append a word's relative path such as
		// 1/audio/1.wav.
		return Environment.getExternalStorageDirectory() + "/teldaZa/wordpass/" + bcid + "/" + bid + "/";
	}

	/** All views with this id below v, in view order. */
	static List<View> views(View v, int id) {
		// Depth-first, with each view added before its children, so the result follows the order
		// of the view tree.
		List<View> out = new ArrayList<>();
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) v).getChildAt(i), id));
			}
		}
		return out;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Taps the check point with this number (from 0) on the course screen, once it is shown. */
	static void tapPoint(Host host, int point) {
		// Up to 100 rounds 50 ms apart (about 5 s), then an AssertionError; shown numbers start at
		// 1, so point 0 matches the text "1".
		for (int i = 0; i < 100; i++) {
			for (View n : views(root(host.top()), R.id.checkpoint_order_num)) {
				// point + 1 is added before the string join, so point 2 gives "3", not "21".
				if (((TextView) n).getText().equals(point + 1 + "")) {
					((View) n.getParent()).findViewById(R.id.checkpoint_progress).performClick();
					return;
				}
			}
			host.run(50);
		}
		throw new AssertionError("no check point " + point);
	}

	/**
	 * From the app's start to the word list of a check point (its words and media are downloaded),
	 * signed in with an account of its own: the server keeps each account's progress for the JVM.
	 */
	static WordActivity openPoint(Host host, int category, int course, int point) throws IOException {
		// nanoTime makes each email unique, and the account is registered by a direct request
		// whose response is only opened and closed.
		String email = "words" + System.nanoTime() + "@vocabapp.example";
		new URL("http://api.service.example/wordpass/user/register?password=words1&email=" + email).openStream().close();
		Flows.toLogin(host);
		Flows.login(host, email, "words1");
		host.until(CourseCategoryActivity.class);
		// One second lets the category list load before its row is tapped.
		host.run(1000);
		Flows.tapRow(host, (ListView) host.top().findViewById(R.id.course_list_select), category);
		host.until(CourseSelectActivity.class);
		Flows.tapRow(host, (ListView) host.top().findViewById(R.id.course_list_select), course);
		host.until(CheckPointsActivity.class);
		host.run(1000);
		tapPoint(host, point);
		WordActivity words = host.until(WordActivity.class);
		// 300 ms lets the word list fill before callers read it.
		host.run(300);
		return words;
	}

	static String last(List<String> played) {
		// An empty list gives "", so an assertion fails with a mismatch instead of an index error.
		return played.isEmpty() ? "" : played.get(played.size() - 1);
	}

	static int drawableRes(ImageView v) {
		// The resource a drawable was created from tells the icon states apart.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void wordListShowsTheWordsAndPlaysARowsAudio() throws Exception {
		Host host = Host.launch();
		WordActivity words = openPoint(host, 0, 0, 0);
		List<String> texts = Host.texts(root(words));
		assertTrue(texts.toString(), texts.containsAll(List.of("Greetings", "nǐhǎo", "你好", "hello", "xièxie", "谢谢", "thank you")));
		// the list stored itself as the course's check point to continue
		assertEquals("1", new CourseDbManager().queryUserLaterProgress("1", MyApplication.getInstance().getUid(), "1"));

		ListView list = words.findViewById(R.id.word_lv);
		ImageView horn = list.getChildAt(0).findViewById(R.id.word_holn_img);
		// Only ACTION_UP is dispatched, because the horn reacts on release.
		horn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		host.run(100);
		assertEquals(media("1", "1") + "1/audio/1.wav", last(host.played));
		// While audio plays, the horn shows an animation; 400 ms later the play index is back to
		// -1 and the default icon returns.
		assertTrue(list.getChildAt(0).<ImageView>findViewById(R.id.word_holn_img).getDrawable() instanceof AnimationDrawable);
		host.run(400);
		assertEquals(-1, ((WordAdapter) list.getAdapter()).getCurrentPlayIndex());
		assertEquals(R.drawable.holn_default_drawable, drawableRes(list.getChildAt(0).findViewById(R.id.word_holn_img)));

		// a word whose file is missing from the check point's folder is downloaded first
		assertTrue(new File(media("1", "1") + "1/audio/2.wav").delete());
		list.getChildAt(1).findViewById(R.id.word_holn_img)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		host.run(1000);
		assertEquals(media("1", "1") + "temp/1/audio/2.wav", last(host.played));

		// Row 2 opens the word page at position 3 of 6.
		Flows.tapRow(host, list, 2);
		WordShowActivity show = host.until(WordShowActivity.class);
		host.run(300);
		assertTrue(Host.texts(root(show)).contains("3/6"));
	}

	@Test
	public void wordPagePlaysTheWordThenItsSentenceInLargeText() throws Exception {
		Host host = Host.launch();
		// text_size 1 is stored before the list is built, so word texts come out at 16 * 1.3,
		// compared with a 0.01 tolerance since sizes are floats.
		SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setSharedKey("text_size", 1);
		WordActivity words = openPoint(host, 0, 0, 0);
		assertEquals(16 * 1.3f, ((TextView) views(root(words), R.id.word_py_txt).get(0)).getTextSize(), 0.01f);
		words.findViewById(R.id.bottom_left).performClick();
		WordShowActivity show = host.until(WordShowActivity.class);
		host.run(100);
		List<String> texts = Host.texts(root(show));
		assertTrue(texts.toString(), texts.containsAll(List.of("1/6", "hello", "interj.", "老师 你好", "Hello, teacher.")));
		View header = views(root(show), R.id.word_show_py_txt).get(0);
		assertTrue(header instanceof PinyinView);
		// The PinyinView's text joins the characters and the pinyin with ^.
		assertEquals("你好^nǐhǎo", ((TextView) header).getText().toString());
		TextView translation = (TextView) views(root(show), R.id.word_show_trs_txt).get(0);
		assertEquals(16 * 1.3f, translation.getTextSize(), 0.01f);

		// the word plays first; its completion moves the chain on to the sentence
		assertEquals(media("1", "1") + "1/audio/1.wav", last(host.played));
		// Each 1500 ms step lets one playback finish; after the sentence nothing more plays,
		// leaving two entries.
		host.run(1500);
		assertEquals(media("1", "1") + "1/audio/s1.wav", last(host.played));
		host.run(1500);
		assertEquals(2, host.played.size());

		show.findViewById(R.id.word_show_next).performClick();
		host.run(300);
		assertTrue(Host.texts(root(show)).contains("2/6"));
		// a brief pause while the next word's sentence waits: the page comes back playing nothing
		host.open.get(host.open.size() - 1).pause().resume();
		host.run(1500);
		assertEquals(media("1", "1") + "1/audio/2.wav", last(host.played));
		show.findViewById(R.id.word_show_pre).performClick();
		host.run(300);
		assertTrue(Host.texts(root(show)).contains("1/6"));

		// a tap at the back arrow's place closes the page and adds no new word
		Flows.tapAt(show, show.findViewById(R.id.topbar_left_hs));
		host.until(WordActivity.class);
		assertTrue(show.isFinishing());
		// Closing the page this way leaves the shown word out of the new-word book.
		assertFalse(new WordDbManager().queryNewWordStatus(MyApplication.getInstance().getUid(), "1", "1"));
	}

	@Test
	public void pageAddsItsWordToTheNewWordBookThenTakesItOut() throws Exception {
		Host host = Host.launch();
		openPoint(host, 0, 0, 0).findViewById(R.id.bottom_left).performClick();
		WordShowActivity show = host.until(WordShowActivity.class);
		host.run(300);
		ImageView add = show.findViewById(R.id.topbar_right_word);
		String uid = MyApplication.getInstance().getUid();
		assertEquals(R.drawable.word_add, drawableRes(add));

		add.performClick();
		host.run(300);
		assertEquals("Added to new words", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.word_remove, drawableRes(add));
		assertTrue(new WordDbManager().queryNewWordStatus(uid, "1", "1"));

		add.performClick();
		host.run(300);
		assertEquals("Removed from new words", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.word_add, drawableRes(add));
		assertFalse(new WordDbManager().queryNewWordStatus(uid, "1", "1"));

		// a change that finishes after the next page is shown marks the changed word, not the shown one
		add.performClick();
		show.findViewById(R.id.word_show_next).performClick();
		host.run(300);
		assertEquals(R.drawable.word_add, drawableRes(add));
		show.findViewById(R.id.word_show_pre).performClick();
		host.run(300);
		assertEquals(R.drawable.word_remove, drawableRes(add));
		show.findViewById(R.id.topbar_left_hs).performClick();
		host.until(WordActivity.class);
	}

	@Test
	public void checkPointOfFourWordsCannotBeTested() throws Exception {
		Host host = Host.launch();
		WordActivity words = openPoint(host, 0, 0, 0);
		words.findViewById(R.id.topbar_left_hs).performClick();
		host.until(CheckPointsActivity.class);
		// the stored check point now holds four of its words
		MyApplication.getInstance().getMyDbHelper().delete("word_check_point", "cpid = ? and wid in (?, ?)",
				new String[] { "1", "5", "6" });
		tapPoint(host, 0);
		words = host.until(WordActivity.class);
		host.run(300);
		assertEquals(4, ((ListView) words.findViewById(R.id.word_lv)).getAdapter().getCount());

		words.findViewById(R.id.bottom_right).performClick();
		host.run(300);
		assertEquals("At least 5 words are needed for a test", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof WordActivity);

		// Clearing toasts keeps the second check from passing on the first toast.
		ShadowToast.reset();
		words.findViewById(R.id.bottom_left).performClick();
		WordShowActivity show = host.until(WordShowActivity.class);
		host.run(300);
		show.findViewById(R.id.word_show_test).performClick();
		host.run(300);
		assertEquals("At least 5 words are needed for a test", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof WordShowActivity);
	}
}
