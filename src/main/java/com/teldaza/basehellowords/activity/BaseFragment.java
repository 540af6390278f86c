/*
 * Fragment base holding an optional loading dialog, which clearDialog dismisses only when it
 * exists and is showing.
 */
package com.teldaza.basehellowords.activity;

import android.support.v4.app.Fragment;

import com.teldaza.basehellowords.view.HsDialog;

/**
 * Base of the fragments that show a loading dialog.
 */
public class BaseFragment extends Fragment {

	protected HsDialog mDialog;

	protected void clearDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
