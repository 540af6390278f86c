/*
 * Robolectric tests of the launch sequence: the ad screen, the guide pager on the start page and
 * the step to login. Two more cases check order: an ad skipped before its picture loads, and back
 * pressed on the start page. Both then idle the main looper for 2.5 s so delayed moves run out
 * before checking that no extra screen was started.
 */
package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.teldaza.basehellowords.activity.AdActivity;
import com.teldaza.basehellowords.activity.LoginActivity;
import com.teldaza.basehellowords.activity.StartPageActivity;
import com.teldaza.basehellowords.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.Server;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsAdThenGuideThenLogin() throws Exception {
		Host host = Host.launch();
		// The launcher's first screen is the ad, and it is finishing once the start page appears.
		assertTrue(host.top() instanceof AdActivity);
		AdActivity ad = (AdActivity) host.top();

		StartPageActivity start = host.until(StartPageActivity.class);
		assertTrue(ad.isFinishing());
		ViewPager pager = start.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// The guide has five pages; setCurrentItem(4, false) jumps to the last one without
		// animation.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4, false);
		host.run(100);
		View button = null;
		// The pager keeps several page views as children and only the last page shows its start
		// button, so the loop picks the visible one; if none is visible, the click throws
		// NullPointerException.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.page_start_btn);
			if (b.getVisibility() == View.VISIBLE) {
				button = b;
			}
		}
		button.performClick();

		host.until(LoginActivity.class);
		// The request log shows that the ad picture, the version check and device registration
		// were all requested during launch.
		assertTrue(Server.requestLog().contains("img/ad.png"));
		assertTrue(Server.requestLog().contains("wordpass/version/check"));
		assertTrue(Server.requestLog().contains("hpns/device/register"));
	}

	@Test
	public void skippingTheAdOpensTheStartPageOnce() throws Exception {
		// a new process has no picture in memory, so the skip comes before the picture
		ImageLoader.getInstance().clearMemoryCache();
		Host host = Host.launch();
		AdActivity ad = (AdActivity) host.top();
		ad.findViewById(R.id.skip_ad).performClick();
		host.until(StartPageActivity.class);
		// the ad's picture still comes in after the skip, and its stay time passes
		assertTrue(host.await(() -> ((ImageView) ad.findViewById(R.id.start_page_ad_img)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// After the stay time, no start-page opening remains recorded on the ad, so the picture's
		// timer adds no second start page.
		assertEquals(0, SettingsTest.startPageOpenings(ad));
	}

	@Test
	public void backOnTheStartPageBeforeItMovesOnOpensNothing() throws Exception {
		// a later start: the guide was seen
		CommonUtils.saveSharedPreference(RuntimeEnvironment.getApplication(), "firstEntry", false);
		StartPageActivity start = Host.launch().until(StartPageActivity.class);
		start.onBackPressed();
		// After back and 2.5 s of idling, the start page has started no screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(shadowOf(start).getNextStartedActivityForResult());
	}
}
