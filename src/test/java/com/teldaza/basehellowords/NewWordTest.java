/*
 * Exercises the new-word book of one course end to end, with each test registering a fresh account
 * so the book starts empty. course registers and opens Travel's first course, addWords adds words
 * from a check point's word pages, and openBook opens the book and lets it load. words, swipe,
 * select and query then read the list, drive touches and read the app's SQLite tables. The tests
 * cover refusals on a small book, paging, deletion by swipe, revising and testing selected words,
 * sync with the server, browsing with add and remove, and grading that leaves learning progress
 * unchanged.
 */
package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldaza.basehellowords.activity.AnswerResultActivity;
import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.CourseSelectActivity;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.NewWordActivity;
import com.teldaza.basehellowords.activity.NewWordShowActivity;
import com.teldaza.basehellowords.activity.NewWordTestActivity;
import com.teldaza.basehellowords.activity.RegisterActivity;
import com.teldaza.basehellowords.activity.SettingActivity;
import com.teldaza.basehellowords.activity.WordActivity;
import com.teldaza.basehellowords.activity.WordShowActivity;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.view.PinyinView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stub.server.Server;

/** The new-word book of the course "Getting Around" (bid 3; check points 7, 8, 9), each test as a new user. */
@RunWith(RobolectricTestRunner.class)
public class NewWordTest {
	/**
	 * Counts registrations in this JVM and goes, with nanoTime, into each new email, so no two
	 * tests register the same account.
	 */
	private static int users;

	@Test
	public void emptyBookShowsNoDataAndRefusesATest() throws Exception {
		Host host = Host.launch();
		NewWordActivity book = openBook(host, course(host));
		ListView list = book.findViewById(R.id.word_lv);
		// words skips the list's header and footer rows, so a result of 0 means the book is empty.
		assertEquals(0, words(list).size());

		// The bottom-left button opens revision, as a later test shows. With no words it only
		// shows a toast.
		book.findViewById(R.id.bottom_left).performClick();
		assertEquals("No data", ShadowToast.getTextOfLatestToast());
		// The bottom-right button starts a test, which needs at least five words.
		book.findViewById(R.id.bottom_right).performClick();
		host.run(300);
		assertEquals("At least 5 words are needed for a test", ShadowToast.getTextOfLatestToast());
		// Neither refusal starts a screen, so the book stays on top.
		assertTrue(host.top() == book);
	}

	@Test
	public void bookWordsWithoutDetailsInTheNewLanguageAreFetchedFromTheServer() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		addWords(host, points, 0, 2);
		points.findViewById(R.id.topbar_right_settings).performClick();
		// Item 0 of the app language dialog is chosen and confirmed, and the app returns to the
		// category list.
		host.until(SettingActivity.class).findViewById(R.id.setting_app_language).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The same category and course are picked again, now under the newly chosen language.
		Flows.tapRow(host, (ListView) host.until(CourseCategoryActivity.class).findViewById(R.id.course_list_select), 1);
		Flows.tapRow(host, (ListView) host.until(CourseSelectActivity.class).findViewById(R.id.course_list_select), 0);
		CheckPointsActivity zh = host.until(CheckPointsActivity.class);
		host.run(1000);
		// Requests logged from this point on come only from opening the book.
		int requests = Server.requestLog().size();
		ListView list = openBook(host, zh).findViewById(R.id.word_lv);
		// The book's two words had no details in this language yet, so opening the book requested
		// wordpass/word/details and still lists both words.
		assertTrue(Server.requestLog().subList(requests, Server.requestLog().size()).contains("wordpass/word/details"));
		assertEquals(2, words(list).size());
	}

	@Test
	public void bookListsNewestFirstTenAtATimeLoadsMoreAndPlaysAWord() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		// Six words come from check point 0 and, a second later, five from check point 1, for
		// eleven in all.
		addWords(host, points, 0, 6);
		Thread.sleep(1000); // "created" counts seconds: the next words are newer
		addWords(host, points, 1, 5);
		NewWordActivity book = openBook(host, points);
		ListView list = book.findViewById(R.id.word_lv);
		List<String> page = words(list);
		// Only ten words load at first. The five newest, from check point 1, come first, compared
		// as a set because they share one created second.
		assertEquals(10, page.size());
		assertEquals(new HashSet<>(Arrays.asList("机场", "酒店", "医院", "银行", "商店")), new HashSet<>(page.subList(0, 5)));
		// While rows remain unloaded, the footer offers to load more.
		assertEquals(Arrays.asList("Load more"), Host.texts(footer(list)));

		// Clicking the footer's first child appends the eleventh word after the first ten, which
		// are unchanged. The footer then reports that there is no more.
		footer(list).getChildAt(0).performClick();
		host.run(1000);
		assertEquals(11, words(list).size());
		assertEquals(page, words(list).subList(0, 10));
		assertEquals(Arrays.asList("No more"), Host.texts(footer(list)));

		int played = host.played.size();
		// The child index subtracts the first visible position. Adapter position 1 is the first
		// word, after the header.
		View horn = list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.word_holn_img);
		// The horn receives an UP event directly at (5, 5) in its own coordinates.
		horn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		host.run(300);
		assertEquals(played + 1, host.played.size());
		// The played path ends in "/8/" and the word's audio name, because the first word came
		// from the course's second check point, id 8.
		assertTrue(host.played.get(played).endsWith("/8/" + ((WordItem) list.getAdapter().getItem(1)).getAudio()));
	}

	@Test
	public void swipeRevealsDeleteWhichRemovesTheWordForGood() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		addWords(host, points, 0, 3);
		NewWordActivity book = openBook(host, points);
		ListView list = book.findViewById(R.id.word_lv);
		List<String> before = words(list);

		// Swipes the second word. The row's scroll equals the delete item's width, so its menu is
		// fully revealed.
		ViewGroup row = swipe(list, 1);
		ImageView delete = deleteItem(row);
		assertEquals(delete.getWidth(), row.getScrollX());
		assertEquals(R.drawable.ic_delete, shadowOf(delete.getDrawable()).getCreatedFromResId());
		delete.performClick();
		// A second delete tapped while the first is still being written is not taken.
		deleteItem(swipe(list, 0)).performClick();
		host.run(500);
		// Only the first delete took effect: the first and third words remain, in their original
		// order.
		List<String> left = Arrays.asList(before.get(0), before.get(2));
		assertEquals(left, words(list));

		// Leaving and reopening the book reads it afresh, which shows the deletion was stored.
		book.findViewById(R.id.topbar_left_hs).performClick();
		ListView again = openBook(host, host.until(CheckPointsActivity.class)).findViewById(R.id.word_lv);
		assertEquals(left, words(again));
	}

	@Test
	public void selectedWordsAreRevisedOrTested() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		addWords(host, points, 0, 6);
		NewWordActivity book = openBook(host, points);
		ListView list = book.findViewById(R.id.word_lv);
		List<String> all = words(list);

		// The top bar's right button switches the book into selection mode, showing each row's
		// checkbox.
		book.findViewById(R.id.topbar_right_settings).performClick();
		host.run(100);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.new_word_item_cb).getVisibility());
		// select clicks position row+1 so that the header row is skipped.
		select(host, list, 0, 2);
		book.findViewById(R.id.bottom_left).performClick();
		NewWordShowActivity show = host.until(NewWordShowActivity.class);
		host.run(300);
		// Revision pages through only the two chosen words, and the counter reads 1/2.
		assertEquals(2, ((ViewPager) show.findViewById(R.id.word_show_vp)).getAdapter().getCount());
		String shown = Host.texts(show.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("1/2") && shown.contains(all.get(0)) && shown.contains(all.get(2)));
		show.findViewById(R.id.topbar_left_hs).performClick();
		host.until(NewWordActivity.class);
		// Coming back from revision leaves selection mode, and the checkboxes are hidden again.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.new_word_item_cb).getVisibility());

		book.findViewById(R.id.topbar_right_settings).performClick();
		// Four words are selected, which is too few: a toast appears and no screen opens. Adding
		// row 5 below brings the count to five and opens the test.
		select(host, list, 0, 1, 2, 3);
		book.findViewById(R.id.bottom_right).performClick();
		host.run(300);
		assertEquals("At least 5 words are needed for a test", ShadowToast.getTextOfLatestToast());
		select(host, list, 5);
		book.findViewById(R.id.bottom_right).performClick();
		host.until(NewWordTestActivity.class);
		List<String> asked = new ArrayList<>();
		for (WordItem w : WordTestConstants.getInstance().getQuestionWordItems()) {
			asked.add(w.getChinese());
		}
		// The questions are exactly the five chosen words, compared as a set because the order may
		// change.
		assertEquals(new HashSet<>(Arrays.asList(all.get(0), all.get(1), all.get(2), all.get(3), all.get(5))), new HashSet<>(asked));
	}

	@Test
	public void fewerThanFiveWordsCannotBeTested() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		// Four words are added, one short of the five a test needs.
		addWords(host, points, 0, 4);
		NewWordActivity book = openBook(host, points);
		assertEquals(4, words((ListView) book.findViewById(R.id.word_lv)).size());
		book.findViewById(R.id.bottom_right).performClick();
		host.run(300);
		assertEquals("At least 5 words are needed for a test", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == book);
	}

	/**
	 * The account's other device is played by the app's own client call (CourseService), as that
	 * device's sync sends it: each test is a fresh install, so a second install can't follow this
	 * one in the same test.
	 */
	@Test
	public void syncUploadsChangesAndTakesTheServersBook() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		addWords(host, points, 0, 2);
		// A word for check point 7, wid 39, that the other device adds, stamped with the current
		// time in seconds.
		WordItem taxi = new WordItem();
		taxi.setWid("39");
		taxi.setCpid("7");
		taxi.setCreated(String.valueOf(System.currentTimeMillis() / 1000));
		otherDevice(Arrays.asList(taxi));
		// Until a sync runs, the local book holds only its own two words.
		NewWordActivity book = openBook(host, points);
		ListView list = book.findViewById(R.id.word_lv);
		assertEquals(2, words(list).size());

		// The top bar's word button starts a sync and shows a progress dialog at once.
		book.findViewById(R.id.topbar_right_word).performClick();
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Syncing new words…"));
		host.run(1500);
		// After the sync the book holds both local words and the server's third word, and every
		// row has status 1.
		assertEquals(new HashSet<>(Arrays.asList("飞机", "火车", "出租车")), new HashSet<>(words(list)));
		assertEquals("[1, 1, 1]", query("select status from new_word"));

		host.run(100);
		// Deleting the synced word keeps its row with status 2 and sets created to the current
		// second, so the next sync still knows about it.
		deleteItem(swipe(list, words(list).indexOf("出租车"))).performClick();
		host.run(500);
		assertEquals("[2]", query("select status from new_word where wid = ?", "39"));
		// Non-digit characters, such as the list's brackets, are stripped before the value is
		// parsed.
		long created = Long.parseLong(query("select created from new_word where wid = ?", "39").replaceAll("\\D", ""));
		// A 60 s margin leaves room for the time the test itself takes.
		assertTrue(created + " is not now in seconds", Math.abs(created - System.currentTimeMillis() / 1000) < 60);

		book.findViewById(R.id.topbar_right_word).performClick();
		host.run(1500);
		// The second sync sends the deletion: the word leaves the book, its local row is gone, and
		// the server's book keeps only 37 and 38.
		assertEquals(new HashSet<>(Arrays.asList("飞机", "火车")), new HashSet<>(words(list)));
		assertEquals("[]", query("select status from new_word where wid = ?", "39"));
		// An empty change list sends nothing and just reads the server's book back.
		assertEquals(new HashSet<>(Arrays.asList("37", "38")), otherDevice(new ArrayList<WordItem>()));
	}

	@Test
	public void browsingTheBookRemovesAWordAndTestsTheViewedWords() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		addWords(host, points, 0, 5);
		NewWordActivity book = openBook(host, points);
		ListView list = book.findViewById(R.id.word_lv);
		String third = words(list).get(2);
		// Position 3 is the third word, after the header, so revision opens on page 3 of 5.
		list.performItemClick(null, 3, 3);
		NewWordShowActivity show = host.until(NewWordShowActivity.class);
		host.run(500);
		assertTrue(Host.texts(show.getWindow().getDecorView()).contains("3/5"));
		// a brief pause while the sentence waits: the page comes back playing nothing
		int played = host.played.size();
		// Pausing and resuming the top controller while the sentence waits, then letting 1.5 s
		// pass, must play no further file.
		host.open.get(host.open.size() - 1).pause().resume();
		host.run(1500);
		assertEquals(played, host.played.size());
		// The header for the third word is a PinyinView whose text starts with the word followed
		// by ^.
		View header = WordTest.views(show.getWindow().getDecorView(), R.id.word_show_py_txt).stream()
				.filter(h -> ((TextView) h).getText().toString().startsWith(third + "^")).findFirst().get();
		assertTrue(header instanceof PinyinView);
		ImageView button = show.findViewById(R.id.topbar_right_word);
		// The word is in the book, so the button shows the remove drawable.
		assertEquals(R.drawable.word_remove, shadowOf(button.getDrawable()).getCreatedFromResId());
		// remove, add again and remove again on the same page
		String wid = ((WordItem) list.getAdapter().getItem(3)).getWid();
		for (int i = 0; i < 3; i++) {
			button.performClick();
			host.run(500);
			// Each click toggles the word. Clicks 0 and 2 remove it, so the button shows add and
			// the stored status is false, while click 1 adds it back.
			assertEquals(i == 1 ? R.drawable.word_remove : R.drawable.word_add, shadowOf(button.getDrawable()).getCreatedFromResId());
			assertEquals(i == 1, new WordDbManager().queryNewWordStatus(MyApplication.getInstance().getUid(), wid, "3"));
		}

		// leaving the test while its first questions are still being queried
		List<Runnable> held = new ArrayList<>();
		// Background tasks are collected in held instead of being run, so the test screen opens
		// before its question query has finished.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			show.findViewById(R.id.word_show_test).performClick();
			host.await(() -> host.top() instanceof NewWordTestActivity
					&& ((ViewPager) host.top().findViewById(R.id.word_test_vp)).getAdapter() != null || runAll(held));
			// Some tasks were still held when the test screen appeared.
			assertFalse(held.isEmpty());
			assertEquals(5, WordTestConstants.getInstance().getQuestionWordItems().size());
			// follow closes the test screen after the back tap, and its leftover tasks then run
			// with that screen gone.
			host.top().findViewById(R.id.topbar_left_hs).performClick();
			host.follow();
			runAll(held);
		} finally {
			// Passing null restores the default executor even when an assertion fails.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The back tap reaches the revision screen through real touch dispatch.
		Flows.tapAt(show, host.until(NewWordShowActivity.class).findViewById(R.id.topbar_left_hs));
		host.until(NewWordActivity.class);
		host.run(1000);
		List<String> left = words(list);
		// The word removed on its page is gone from the book, leaving four of five.
		assertEquals(4, left.size());
		assertFalse(left.contains(third));
	}

	@Test
	public void testingTheBookGradesWithoutWritingAndShowsTheResult() throws Exception {
		Host host = Host.launch();
		CheckPointsActivity points = course(host);
		addWords(host, points, 0, 5);
		// As in a new run of the app over this book: no check point's word list opened in it yet.
		Constants.CP_POSITION[0] = Constants.CP_POSITION[1] = null;
		NewWordActivity book = openBook(host, points);
		// The count of learnt words and the check point progress are recorded before the test and
		// compared once it ends.
		String learnt = query("select count(*) from word_learnt_info");
		String progress = query("select progress from check_point_progress");
		book.findViewById(R.id.bottom_right).performClick();
		NewWordTestActivity test = host.until(NewWordTestActivity.class);
		ViewPager pager = test.findViewById(R.id.word_test_vp);
		// The pager gets its adapter once the questions have loaded, polled for at most 100
		// rounds.
		for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
			host.run(50);
		}
		List<WordItem> asked = WordTestConstants.getInstance().getQuestionWordItems();
		for (int q = 0; q < 5; q++) {
			pager.setCurrentItem(q, false);
			host.run(300);
			ListView options = page(pager, q).findViewById(R.id.word_test_item_lv);
			// For each question, getTestQuestion gives the index of the right option.
			int right = WordTestConstants.getInstance().getTestQuestion().get(q);
			assertEquals(4, options.getAdapter().getCount());
			assertEquals(asked.get(q).getWid(), ((WordItem) options.getAdapter().getItem(right)).getWid());
			// Questions 0 to 2 are answered correctly and 3 and 4 with the next option mod 4.
			// Three right out of five gives 60% and "Wrong (2)".
			int pick = q < 3 ? right : (right + 1) % 4;
			options.performItemClick(null, pick, pick);
			host.run(300);
		}
		// After the fifth answer the pager has moved on to page 5, the answer sheet.
		assertEquals(5, pager.getCurrentItem());
		page(pager, 5).findViewById(R.id.word_test_answer_sheet_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AnswerResultActivity result = host.until(AnswerResultActivity.class);
		List<String> texts = Host.texts(result.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("60%") && texts.contains("Wrong (2)"));
		// Grading wrote nothing to the learning tables.
		assertEquals(learnt, query("select count(*) from word_learnt_info"));
		assertEquals(progress, query("select progress from check_point_progress"));
	}

	/** Registers a new user, then picks Travel and its course "Getting Around". */
	private static CheckPointsActivity course(Host host) {
		Flows.toLogin(host);
		// The login screen's register button leads to registration, so each test gets an account
		// with an empty book.
		host.top().findViewById(R.id.reg_btn_now).performClick();
		RegisterActivity reg = host.until(RegisterActivity.class);
		((EditText) reg.findViewById(R.id.username_edt)).setText("book" + ++users + "." + System.nanoTime() + "@vocabapp.example");
		((EditText) reg.findViewById(R.id.pwd_edt)).setText("secret1");
		((EditText) reg.findViewById(R.id.pwd_re_edt)).setText("secret1");
		reg.findViewById(R.id.reg_btn_submit).performClick();
		CourseCategoryActivity categories = host.until(CourseCategoryActivity.class);
		// Row 1 is Travel, and its course at row 0 is "Getting Around", bid 3.
		Flows.tapRow(host, (ListView) categories.findViewById(R.id.course_list_select), 1);
		CourseSelectActivity courses = host.until(CourseSelectActivity.class);
		Flows.tapRow(host, (ListView) courses.findViewById(R.id.course_list_select), 0);
		return host.until(CheckPointsActivity.class);
	}

	/** Opens check point `cp`, starts learning and adds its first n words with the word page's button. */
	private static void addWords(Host host, CheckPointsActivity points, int cp, int n) {
		RecyclerView cards = points.findViewById(R.id.rv_checkpoint_card_container);
		// Waits until the check point cards are bound before reaching into the first card.
		host.await(() -> cards.getChildCount() > 0);
		ViewGroup flow = cards.getChildAt(0).findViewById(R.id.fl_checkpoints_container);
		// cp is the index of the check point within the first card's flow layout.
		flow.getChildAt(cp).findViewById(R.id.checkpoint_progress).performClick();
		host.until(WordActivity.class).findViewById(R.id.bottom_left).performClick();
		WordShowActivity show = host.until(WordShowActivity.class);
		host.run(300);
		// For each word the page's add button is tapped and then the next page is shown, so the
		// first n words are added in order.
		for (int i = 0; i < n; i++) {
			show.findViewById(R.id.topbar_right_word).performClick();
			host.run(300);
			show.findViewById(R.id.word_show_next).performClick();
			host.run(100);
		}
		// Backing out twice returns to the check point screen.
		show.findViewById(R.id.topbar_left_hs).performClick();
		host.until(WordActivity.class).findViewById(R.id.topbar_left_hs).performClick();
		host.until(CheckPointsActivity.class);
	}

	private static NewWordActivity openBook(Host host, CheckPointsActivity points) {
		points.findViewById(R.id.topbar_right_word).performClick();
		NewWordActivity book = host.until(NewWordActivity.class);
		// One second of app time lets the book's list load.
		host.run(1000);
		return book;
	}

	/** Runs the held background tasks; false, so that a wait goes on. */
	private static boolean runAll(List<Runnable> held) {
		// The tasks are copied and the list cleared first, so tasks queued while these run are
		// kept for the next call.
		List<Runnable> now = new ArrayList<>(held);
		held.clear();
		now.forEach(Runnable::run);
		return false;
	}

	/** The words the list holds, in order (its header and footer not counted). */
	private static List<String> words(ListView list) {
		List<String> out = new ArrayList<>();
		// Adapter positions 0 and count−1 are the header and footer. A count of 7, for example,
		// gives 5 words.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			out.add(((WordItem) list.getAdapter().getItem(i)).getChinese());
		}
		return out;
	}

	private static ViewGroup footer(ListView list) {
		// A fresh footer view is built from the adapter, so its text reflects the current paging
		// state.
		return (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** Swipes the row of word `row` to the left by finger; returns the row. */
	private static ViewGroup swipe(ListView list, int row) {
		// row+1 skips the header, and subtracting the first visible position gives the child
		// index.
		ViewGroup v = (ViewGroup) list.getChildAt(row + 1 - list.getFirstVisiblePosition());
		// The swipe starts 20 px from the list's right edge, at the row's vertical middle.
		float x = list.getWidth() - 20, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 40 px each, 10 ms apart, followed by the UP at 400 px to the left.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 400, y, 0));
		return v;
	}

	/** The row's menu (beyond its right edge) holds the delete item. */
	private static ImageView deleteItem(ViewGroup row) {
		// Child 1 of the row is its menu, and the menu's first child is the delete item.
		return (ImageView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
	}

	private static void select(Host host, ListView list, int... rows) {
		for (int row : rows) {
			list.performItemClick(null, row + 1, row + 1);
		}
		host.run(100);
	}

	private static View page(ViewPager pager, int i) {
		// The view of the adapter's fragment for page i.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
	}

	/** The first column of the rows a query gives. */
	private static String query(String sql, String... args) {
		// Runs the SQL on the app's own database helper with the given arguments.
		Cursor c = MyApplication.getInstance().getMyDbHelper().rawQuery(sql, args);
		List<String> out = new ArrayList<>();
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		// The list's string form, such as "[1, 1, 1]", is what the tests compare against.
		return out.toString();
	}

	/** This account's other device syncs its book changes; returns the wids of the server's book. */
	private static HashSet<String> otherDevice(List<WordItem> changes) {
		MyApplication app = MyApplication.getInstance();
		// Sends the changes for course 3 with "en" under this account, and takes the Records JSON
		// the server returns.
		String records = new CourseService().syscNewWord(changes, app.getEmail(), "en", app.getProductId(), "3").get("Records");
		HashSet<String> wids = new HashSet<>();
		// Records is parsed as a list of WordItem, and only the wids are kept.
		for (WordItem w : new Gson().<List<WordItem>>fromJson(records, new TypeToken<List<WordItem>>() {
		}.getType())) {
			wids.add(w.getWid());
		}
		return wids;
	}
}
