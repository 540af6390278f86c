/*
 * Drives the course-choice screens end to end, through Host and Flows, against the stub server.
 * The tests cover picking a category and then a course, the category list failing while the server
 * is down and recovering on a tap, the saved course reopening on the next start, and the check
 * point screen opened with no course. Each test asserts on the extras passed between screens, on
 * adapter row counts and on the texts the screens show. CheckPointTest supplies the launch,
 * restart, wait and display helpers, and its quiet is called after every test.
 */
package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.CourseSelectActivity;
import com.teldaza.basehellowords.activity.LoginActivity;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.pojo.Course;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stub.server.Server;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

	/**
	 * Runs after every test, failed ones included, so CheckPointTest.quiet has its effect before
	 * the next test launches.
	 */
	@After
	public void tearDown() {
		CheckPointTest.quiet();
	}

	@Test
	public void chooseCategoryThenCourseOpensItsCheckPoints() throws Exception {
		Host host = CheckPointTest.launch();
		CourseCategoryActivity categories = Flows.signIn(host);
		ListView list = categories.findViewById(R.id.course_list_select);
		// The list fills from the server in the background, so its row count is checked only once
		// the Travel row's text has appeared.
		CheckPointTest.waitFor(host, () -> Host.texts(list).contains("Travel"));
		// The server returns two categories, and row 1 is Travel, as the extras checked below
		// confirm.
		assertEquals(2, list.getAdapter().getCount());
		// Category icons are loaded from the server, so the request log must hold the second
		// category's image path.
		assertTrue(Server.requestLog().contains("img/category2.png"));

		// Tapping row 1 opens the course list with the category's id "2", its name, and flag 1 in
		// the intent extras.
		Flows.tapRow(host, list, 1);
		CourseSelectActivity courses = host.until(CourseSelectActivity.class);
		assertEquals("2", courses.getIntent().getStringExtra("bcid"));
		assertEquals("Travel", courses.getIntent().getStringExtra("name"));
		assertEquals(1, courses.getIntent().getIntExtra("flag", 0));
		ListView courseList = courses.findViewById(R.id.course_list_select);
		CheckPointTest.waitFor(host, () -> Host.texts(courseList).contains("Getting Around"));
		assertEquals(1, courseList.getAdapter().getCount());

		// Row 0 is the category's only course, and its Course object reaches the check point
		// screen as a serializable extra.
		Flows.tapRow(host, courseList, 0);
		CheckPointsActivity points = host.until(CheckPointsActivity.class);
		Course course = (Course) points.getIntent().getSerializableExtra("course");
		assertEquals("3", course.getBid());
		// The version the check point screens compare with the server's course version.
		assertEquals("1.1", course.getVersion());
		// The check point screen shows the course title followed by its three check point names.
		CheckPointTest.shows(host, points, "Getting Around", "Transport", "Places", "Time");
	}

	@Test
	public void withTheServerDownTheCategoryListShowsTheErrorPanelAndRetriesOnTap() throws Exception {
		Host host = CheckPointTest.launch();
		// Only the path to the login screen is taken, not signIn, so the server can be stopped
		// between the login and the category request.
		LoginActivity login = Flows.toLogin(host);
		Flows.login(host, Flows.EMAIL, Flows.PASSWORD);
		// The server goes down once the login has been answered, before the categories are asked for.
		for (int i = 0; i < 400 && shadowOf(login).peekNextStartedActivityForResult() == null; i++) {
			// Each pass sleeps 10 ms of real time and idles 50 ms of looper time, for at most 400
			// passes. The loop ends once login has asked to start its next screen, and peeking
			// leaves that intent queued for Host.follow to open.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The server stops before host.until calls follow, so the category screen is created with
		// no server to answer it.
		Server.stop();
		CourseCategoryActivity categories = host.until(CourseCategoryActivity.class);
		ListView list = categories.findViewById(R.id.course_list_select);
		View panel = categories.findViewById(R.id.main_lin);
		// The finally block restarts the server even when an assertion fails, so later steps and
		// tests find it running.
		try {
			CheckPointTest.waitFor(host, () -> panel.getVisibility() == View.VISIBLE);
			// The failed request shows up as the network-unavailable toast and leaves the adapter
			// with no rows.
			assertEquals(categories.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
			assertEquals(0, list.getAdapter().getCount());
		} finally {
			Server.start();
		}
		// Tapping R.id.main retries the load. With the server back, the load yields both
		// categories and hides the error panel again.
		categories.findViewById(R.id.main).performClick();
		CheckPointTest.waitFor(host, () -> list.getAdapter().getCount() == 2);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void theNextStartOpensTheSavedCourseAndChoosingAnotherClosesIt() throws Exception {
		Host first = CheckPointTest.launch();
		// In the first run of the app, category 1 and course 0 are picked, which is bid 3. restart
		// then carries on from that state in a new Host.
		Flows.openCourse(first, 1, 0);
		Host host = CheckPointTest.restart(first);
		// On the next start the app lands on the word practice screen, with the saved course in
		// its extras, instead of on the category list.
		WordPracticeActivity practice = CheckPointTest.practice(host);
		assertEquals("3", ((Course) practice.getIntent().getSerializableExtra("course")).getBid());
		CheckPointTest.shows(host, practice, "Getting Around", "Transport", "Places", "Time");

		// The top bar's left button leads back to the category list.
		practice.findViewById(R.id.topbar_left_hs).performClick();
		CourseCategoryActivity categories = host.until(CourseCategoryActivity.class);
		// Category 0 and course 0 give bid "1", a different course from the saved one.
		Flows.tapRow(host, (ListView) categories.findViewById(R.id.course_list_select), 0);
		CourseSelectActivity courses = host.until(CourseSelectActivity.class);
		Flows.tapRow(host, (ListView) courses.findViewById(R.id.course_list_select), 0);
		CheckPointsActivity points = host.until(CheckPointsActivity.class);
		assertEquals("1", ((Course) points.getIntent().getSerializableExtra("course")).getBid());
		// Host.follow removes finished activities from open, so an empty match means choosing
		// another course finished the practice screen.
		assertFalse(host.open.stream().anyMatch(c -> c.get() instanceof WordPracticeActivity));
	}

	/** No screen opens the check points without a course; GetCourseTask then takes the first course. */
	@Test
	public void withoutACourseTheCheckPointScreenTakesTheFirstCourse() throws Exception {
		Host host = CheckPointTest.launch();
		Flows.signIn(host);
		// The screen is started directly with no course extra and request code -1, so no result is
		// handed back when it closes.
		CheckPointsActivity points = host.start(new Intent(RuntimeEnvironment.getApplication(),
				CheckPointsActivity.class), -1);
		// The first course's check points are Greetings, Family and Numbers, and its bid "1" is
		// the value WordPracticeActivity.bid must hold afterwards.
		CheckPointTest.shows(host, points, "Greetings", "Family", "Numbers");
		assertEquals("1", WordPracticeActivity.bid);
	}
}
