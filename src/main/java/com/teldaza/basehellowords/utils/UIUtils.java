/*
 * UI helpers: a plain toast, and the update prompt that opens the new version's address in
 * whatever app handles ACTION_VIEW.
 */
package com.teldaza.basehellowords.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;

public class UIUtils {

	public static void showToast(Context ctx, String msg, int duration) {
		Toast.makeText(ctx, msg, duration).show();
	}

	/**
	 * Offers the new version at appUrl. The dialog is built on the top activity of the stack, since
	 * callers pass a base context, which cannot host a dialog. A must update cannot be dismissed.
	 */
	public static void showUpdateVersionDialog(Context ctx, final String appUrl, boolean must) {
		final Context aty = MyApplication.getInstance().pollAty();
		AlertDialog.Builder builder = new AlertDialog.Builder(aty);
		builder.setMessage(R.string.update_title);
		builder.setCancelable(!must);
		builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the stack's activity rather than ctx, since starting an activity from a
				// non-activity context needs FLAG_ACTIVITY_NEW_TASK.
				aty.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
			}
		});
		if (!must) {
			// A null listener means this button only closes the dialog.
			builder.setNegativeButton(R.string.update_later, null);
		}
		// Must run on the UI thread, because it shows a dialog.
		builder.create().show();
	}
}
