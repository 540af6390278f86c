/*
 * Drives one run of the app under Robolectric with native graphics and records every screen it
 * reaches. start() runs the Host in 100 ms steps for 200 rounds, and whenever the top activity
 * changes it runs 500 ms more, then calls show(); a start page also goes to guide(). show() prints
 * the texts of the screen and of any showing dialog, then draws the decor view into a PNG. guide()
 * steps through the pager's pages, capturing each one, and then clicks any visible start button,
 * which moves the app on to its next screen.
 */
package com.teldaza.basehellowords;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.teldaza.basehellowords.activity.StartPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (`mvn -B -ntp test -Pstart`): launches the app from its manifest with the stub server
 * up, lets it move through the screens it opens, taps through the first-run guide as a user does,
 * and prints and saves each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Counts the images saved in this run, so each file name begins with its place in the order of
	 * capture.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		Activity shown = null;
		for (int i = 0; i < 200; i++) {
			host.run(100);
			Activity top = host.top();
			// Compared by identity, so the same activity staying on top is captured only once,
			// however many rounds pass.
			if (top != shown) {
				shown = top;
				host.run(500);
				show(top);
				if (top instanceof StartPageActivity) {
					guide(host, (StartPageActivity) top);
				}
			}
		}
	}

	private void guide(Host host, StartPageActivity page) throws Exception {
		ViewPager pager = page.findViewById(R.id.pager);
		if (pager.getVisibility() != View.VISIBLE) {
			return;
		}
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			host.run(100);
			show(page);
		}
		// Searches the pager's attached child views rather than adapter positions, and clicks
		// every start button that is visible.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.page_start_btn);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
	}

	private void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("== " + a.getClass().getSimpleName() + ": " + Host.texts(root));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog: " + Host.texts(dialog.getWindow().getDecorView()));
		}
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Pre-increment makes the first file 1-<ActivityName>.png.
		try (FileOutputStream out = new FileOutputStream(new File(dir, (++shots) + "-" + a.getClass().getSimpleName() + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
