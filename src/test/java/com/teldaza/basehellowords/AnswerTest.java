package com.teldaza.basehellowords;

import static com.teldaza.basehellowords.WordTest.last;
import static com.teldaza.basehellowords.WordTest.media;
import static com.teldaza.basehellowords.WordTest.openPoint;
import static com.teldaza.basehellowords.WordTest.root;
import static com.teldaza.basehellowords.WordTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.basehellowords.activity.AnswerResultActivity;
import com.teldaza.basehellowords.activity.AnswerSheetActivity;
import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.WordActivity;
import com.teldaza.basehellowords.activity.WordTestActivity;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.WordItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Server;

/** Testing a check point: the test pages, the answer sheet, grading and the result screen. */
@RunWith(RobolectricTestRunner.class)
public class AnswerTest {
	/** The locked course "Food and Drink" (Bid 2) is row 1 of category row 0; "Greetings and People" (Bid 1, unlocked) is row 0. */
	static final int LOCKED = 1;
	static final int UNLOCKED = 0;

	/** The option list of question i (from 0) among the pager's pages. */
	static ListView options(ViewPager pager, int i) {
		for (View t : views(pager, R.id.word_test_current_txt)) {
			if (((TextView) t).getText().toString().equals((i + 1) + "/" + (pager.getAdapter().getCount() - 1))) {
				View page = t;
				while (page.getParent() != pager) {
					page = (View) page.getParent();
				}
				return page.findViewById(R.id.word_test_item_lv);
			}
		}
		throw new AssertionError("no page " + i);
	}

	/** Picks the right option of question i, or a wrong one. */
	static void answer(Host host, ViewPager pager, int i, boolean right) {
		host.run(100);
		ListView options = options(pager, i);
		String wid = WordTestConstants.getInstance().getQuestionWordItems().get(i).getWid();
		int pick = 0;
		while (((WordItem) options.getAdapter().getItem(pick)).getWid().equals(wid) != right) {
			pick++;
		}
		options.performItemClick(options.getAdapter().getView(pick, null, options), pick, pick);
		host.run(100);
	}

	/**
	 * Starts the test from the word list (or the result screen) and answers the first `answered`
	 * questions, the first `right` of them right; then shows the answer sheet page.
	 */
	static WordTestActivity takeTest(Host host, int right, int answered) {
		host.top().findViewById(host.top() instanceof WordActivity ? R.id.bottom_right : R.id.bottom_left).performClick();
		WordTestActivity test = host.until(WordTestActivity.class);
		host.run(300);
		ViewPager pager = test.findViewById(R.id.word_test_vp);
		for (int i = 0; i < answered; i++) {
			answer(host, pager, i, i < right);
		}
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		host.run(300);
		return test;
	}

	/** Taps the answer sheet's submit button and confirms; returns the dialog's message. */
	static String submit(Host host) {
		views(root(host.top()), R.id.word_test_answer_sheet_btn).get(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(AnswerResultActivity.class);
		host.run(500);
		return message;
	}

	/** Goes back from the top screen; the host resumes the screen below, as Android does. */
	static void back(Host host) {
		host.top().onBackPressed();
		host.run(100);
		host.open.get(host.open.size() - 1).pause().resume();
		host.run(1000);
	}

	static String progress(String bid, String cpid) {
		return new WordDbManager().selectCheckPointProgress(bid, cpid, MyApplication.getInstance().getUid());
	}

	static int ring(View ring) throws ReflectiveOperationException {
		Field f = ring.getClass().getDeclaredField("progress");
		f.setAccessible(true);
		return f.getInt(ring);
	}

	@Test
	public void answeredTestIsGradedAndStored() throws Exception {
		Host host = Host.launch();
		openPoint(host, 0, LOCKED, 0);
		WordTestActivity test = takeTest(host, 4, 6);
		ViewPager pager = test.findViewById(R.id.word_test_vp);
		// after the last question comes the answer sheet, every number marked answered
		assertEquals(6, pager.getCurrentItem());
		assertTrue(Host.texts(root(test)).containsAll(List.of("Answer sheet", "1", "6", "Submit")));
		List<View> numbers = views(pager, R.id.word_test_answer_sheet_item_btn);
		assertEquals(6, numbers.size());
		for (View n : numbers) {
			assertTrue(n.isSelected());
		}
		numbers.get(1).performClick();
		host.run(300);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(6);
		host.run(300);
		List<String> wids = new ArrayList<>();
		for (WordItem q : WordTestConstants.getInstance().getQuestionWordItems()) {
			wids.add(q.getWid());
		}

		assertEquals("Submit your answers?", submit(host));
		String uid = MyApplication.getInstance().getUid();
		for (int i = 0; i < 6; i++) {
			WordItem learnt = new WordDbManager().selectWordLearnInfo(uid, wids.get(i), "4");
			assertEquals(i < 4 ? 1 : 0, learnt.getRights());
			assertEquals(i < 4 ? 0 : 1, learnt.getWrongs());
		}
		// 4 of 6 is 0.7, at least PLACE_PRO: the next check point of the locked course opens
		assertEquals(0.7f, Float.valueOf(progress("2", "4")), 0);
		assertEquals("0.0", progress("2", "5"));
		assertNull(progress("2", "6"));
		assertEquals("The next level is unlocked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultShowsTheCountsPlaysARowAndOpensTheNextCheckPoint() throws Exception {
		Host host = Host.launch();
		openPoint(host, 0, LOCKED, 0);
		takeTest(host, 4, 6);
		int syncs = Collections.frequency(Server.requestLog(), "wordpass/checkpoint/sync");
		submit(host);
		AnswerResultActivity result = (AnswerResultActivity) host.top();
		assertEquals(syncs + 1, Collections.frequency(Server.requestLog(), "wordpass/checkpoint/sync"));
		assertTrue(Host.texts(root(result)).containsAll(List.of("70%", "Food and Drink-Food is your current level", "Wrong (2)")));
		ListView list = result.findViewById(R.id.lv_answer_result_groups);
		assertEquals(8, list.getAdapter().getCount());
		assertTrue(Host.texts(list.getAdapter().getView(3, null, list)).contains("Right (4)"));

		// a wrong answer's row plays its word and adds it to the new words
		WordItem wrong = (WordItem) list.getAdapter().getItem(1);
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.run(100);
		assertEquals(media("1", "2") + "4/" + wrong.getAudio(), last(host.played));
		list.getChildAt(1).findViewById(R.id.course_select_item_point).performClick();
		host.run(300);
		assertEquals("Added to new words", ShadowToast.getTextOfLatestToast());
		assertTrue(new WordDbManager().queryNewWordStatus(MyApplication.getInstance().getUid(), wrong.getWid(), "2"));

		View next = result.findViewById(R.id.bottom_right);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		WordActivity words = host.until(WordActivity.class);
		host.run(300);
		assertTrue(Host.texts(root(words)).containsAll(List.of("Drinks", "水", "water")));
		assertTrue(Server.requestLog().contains("files/data/2/5.zip"));
		assertTrue(new File(media("1", "2") + "5/audio/25.wav").exists());
		assertEquals(1, host.open.stream().filter(c -> c.get() instanceof WordActivity).count());
	}

	@Test
	public void courseScreenShowsTheProgressAndTheOpenedNextCheckPoint() throws Exception {
		Host host = Host.launch();
		openPoint(host, 0, LOCKED, 0);
		takeTest(host, 4, 6);
		submit(host);
		back(host);
		back(host);
		CheckPointsActivity points = (CheckPointsActivity) host.top();
		List<View> numbers = views(root(points), R.id.checkpoint_order_num);
		assertEquals(3, numbers.size());
		assertEquals(70, ring(((View) numbers.get(0).getParent()).findViewById(R.id.checkpoint_progress)));
		// the next check point of the locked course is open: its name is drawn as the first one's
		TextView name = ((View) numbers.get(1).getParent().getParent()).findViewById(R.id.checkpoint_name);
		assertEquals("Drinks", name.getText());
		assertEquals(points.getResources().getColor(R.color.light_black), name.getCurrentTextColor());
		name = ((View) numbers.get(2).getParent().getParent()).findViewById(R.id.checkpoint_name);
		assertEquals(points.getResources().getColor(R.color.grey_darkest), name.getCurrentTextColor());
	}

	@Test
	public void belowPlaceProTheNextStaysLockedUntilPracticeAgainPasses() throws Exception {
		Host host = Host.launch();
		openPoint(host, 0, LOCKED, 0);
		WordTestActivity test = takeTest(host, 3, 6);
		// on a question page the top-right button opens the sheet as its own screen; it grades from there
		((ViewPager) test.findViewById(R.id.word_test_vp)).setCurrentItem(0);
		host.run(300);
		View sheet = test.findViewById(R.id.topbar_right_settings);
		assertEquals(View.VISIBLE, sheet.getVisibility());
		sheet.performClick();
		host.until(AnswerSheetActivity.class);
		host.run(300);
		submit(host);
		AnswerResultActivity result = (AnswerResultActivity) host.top();
		assertTrue(Host.texts(root(result)).contains("50%"));
		assertEquals("Not passed yet. The next level stays locked", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, result.findViewById(R.id.bottom_right).getVisibility());
		assertEquals("0.5", progress("2", "4"));
		assertNull(progress("2", "5"));

		// practice again; one question left unanswered counts as wrong
		takeTest(host, 5, 5);
		assertEquals("Some questions are not answered. Submit anyway?", submit(host));
		assertTrue(Host.texts(root(host.top())).contains("80%"));
		assertEquals("The next level is unlocked", ShadowToast.getTextOfLatestToast());
		assertEquals("0.8", progress("2", "4"));
		assertEquals("0.0", progress("2", "5"));
	}

	@Test
	public void lockedCourseIsPassedPointByPointToItsLast() throws Exception {
		Host host = Host.launch();
		openPoint(host, 0, LOCKED, 0);
		for (int point = 0; point < 2; point++) {
			takeTest(host, 6, 6);
			submit(host);
			host.top().findViewById(R.id.bottom_right).performClick();
			host.until(WordActivity.class);
			host.run(300);
		}
		assertTrue(Host.texts(root(host.top())).contains("At the Restaurant"));
		// failing the last check point of a locked course neither ends it nor offers a next one
		ShadowToast.reset();
		takeTest(host, 2, 6);
		submit(host);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, host.top().findViewById(R.id.bottom_right).getVisibility());
		takeTest(host, 6, 6);
		submit(host);
		assertEquals("You have finished the last level", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, host.top().findViewById(R.id.bottom_right).getVisibility());
		assertEquals("1.0", progress("2", "6"));
	}

	@Test
	public void lastCheckPointOfAnUnlockedCourseIsDoneWhateverTheScore() throws Exception {
		Host host = Host.launch();
		openPoint(host, 0, UNLOCKED, 2);
		takeTest(host, 0, 6);
		submit(host);
		assertTrue(Host.texts(root(host.top())).contains("0%"));
		assertEquals(View.GONE, host.top().findViewById(R.id.bottom_right).getVisibility());
		assertEquals("0.0", progress("1", "3"));
	}
}
