/*
 * Scripted user journeys that the tests share, each built on a Host. toLogin pages through the
 * first-run guide, login fills the form on the top screen, and signIn chains the two with the demo
 * account. openCourse then picks a category and a course by row. Every step ends with host.until
 * or host.run, so started activities and background work are followed before the next step reads a
 * view, while tapRow and tapAt produce the touches.
 */
package com.teldaza.basehellowords;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.CourseSelectActivity;
import com.teldaza.basehellowords.activity.LoginActivity;
import com.teldaza.basehellowords.activity.StartPageActivity;

/** The steps a user takes from the app's start, shared by the tests. */
public final class Flows {
	/**
	 * The demo account that signIn uses, also typed by hand in tests that need the server to be
	 * stopped between steps.
	 */
	public static final String EMAIL = "demo@vocabapp.example";
	public static final String PASSWORD = "demo123";

	private Flows() {
	}

	/** From the launcher through the first-run guide to the login screen. */
	public static LoginActivity toLogin(Host host) {
		StartPageActivity start = host.until(StartPageActivity.class);
		ViewPager pager = start.findViewById(R.id.pager);
		// Jumps to the last guide page without animation, and host.run then gives the pager time
		// to lay that page out.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		host.run(100);
		// Every child page is checked, because a ViewPager's child order need not match its page
		// order. Only a start button that is visible gets clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.page_start_btn);
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
			}
		}
		return host.until(LoginActivity.class);
	}

	/** Types the email and password and taps log in. */
	public static void login(Host host, String email, String password) {
		// The top activity is cast, so a LoginActivity must be on top. Any other screen there
		// throws ClassCastException.
		LoginActivity login = (LoginActivity) host.top();
		((EditText) login.findViewById(R.id.username_edt)).setText(email);
		((EditText) login.findViewById(R.id.pwd_edt)).setText(password);
		login.findViewById(R.id.login_btn_submit).performClick();
	}

	/** Starts the app and logs in as the demo user, landing on the category list. */
	public static CourseCategoryActivity signIn(Host host) {
		toLogin(host);
		login(host, EMAIL, PASSWORD);
		CourseCategoryActivity categories = host.until(CourseCategoryActivity.class);
		// One second of app time lets the category list start loading after the screen appears.
		host.run(1000);
		return categories;
	}

	/** Taps row `row` of the screen's list once it has rows. */
	public static void tapRow(Host host, ListView list, int row) {
		// Waits until the adapter holds more than row rows, so row 1 needs a count of at least 2.
		host.await(() -> list.getAdapter().getCount() > row);
		// A fresh row view is built from the adapter for the click, so the row does not have to be
		// on screen or laid out.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	/** Signs in, then picks the category and course at these rows, landing on the course's check points. */
	public static CheckPointsActivity openCourse(Host host, int category, int course) {
		CourseCategoryActivity categories = signIn(host);
		tapRow(host, (ListView) categories.findViewById(R.id.course_list_select), category);
		CourseSelectActivity courses = host.until(CourseSelectActivity.class);
		tapRow(host, (ListView) courses.findViewById(R.id.course_list_select), course);
		CheckPointsActivity points = host.until(CheckPointsActivity.class);
		// One second of app time lets the check point screen load the course's check points before
		// the caller reads them.
		host.run(1000);
		return points;
	}

	/** A finger tap given to the screen's window at the centre of the place where the view is laid out. */
	public static void tapAt(Activity screen, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The window position plus half the view's size gives its centre. A 40×40 view at (10, 20)
		// is therefore tapped at (30, 40).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View window = screen.getWindow().getDecorView();
		// DOWN and UP at the same spot, 50 ms apart, go through the decor view. Hit-testing and
		// touch listeners then run as they would for a finger, unlike performClick.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
