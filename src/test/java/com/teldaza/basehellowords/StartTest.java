package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.teldaza.basehellowords.activity.AdActivity;
import com.teldaza.basehellowords.activity.LoginActivity;
import com.teldaza.basehellowords.activity.StartPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Server;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsAdThenGuideThenLogin() throws Exception {
		Host host = Host.launch();
		assertTrue(host.top() instanceof AdActivity);

		StartPageActivity start = host.until(StartPageActivity.class);
		ViewPager pager = start.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4, false);
		host.run(100);
		View button = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.page_start_btn);
			if (b.getVisibility() == View.VISIBLE) {
				button = b;
			}
		}
		button.performClick();

		host.until(LoginActivity.class);
		assertTrue(Server.requestLog().contains("img/ad.png"));
		assertTrue(Server.requestLog().contains("wordpass/version/check"));
		assertTrue(Server.requestLog().contains("hpns/device/register"));
	}
}
