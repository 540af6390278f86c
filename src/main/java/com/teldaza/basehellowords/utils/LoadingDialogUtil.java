/*
 * Builds an HsDialog with the pop_dialog style, passing through the text, cancel flags and task,
 * and returns it without further setup.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.view.HsDialog;

public class LoadingDialogUtil {

	public static HsDialog getLoadingDialog(Context ctx, String content,
			boolean cancelable,boolean outside, GenericTask mTask) {
		HsDialog mDialog = new HsDialog(ctx, R.style.pop_dialog, content, cancelable,
				outside, mTask);
		return mDialog;
	}
}
