package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.CourseSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

	@Test
	public void chooseCategoryThenCourseOpensItsCheckPoints() throws Exception {
		Host host = Host.launch();
		CourseCategoryActivity categories = Flows.signIn(host);
		ListView list = categories.findViewById(R.id.course_list_select);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(Host.texts(list).contains("Travel"));

		Flows.tapRow(host, list, 1);
		CourseSelectActivity courses = host.until(CourseSelectActivity.class);
		host.run(1000);
		ListView courseList = courses.findViewById(R.id.course_list_select);
		assertEquals(1, courseList.getAdapter().getCount());

		Flows.tapRow(host, courseList, 0);
		CheckPointsActivity points = host.until(CheckPointsActivity.class);
		host.run(1000);
		System.out.println(Host.texts(points.getWindow().getDecorView()));
	}
}
