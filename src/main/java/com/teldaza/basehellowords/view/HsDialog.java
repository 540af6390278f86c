/*
 * Loading dialog that shows an optional message in its title view and is tied to a background
 * task. The constructor applies the caller's cancel settings. onCreate hides the title when the
 * message is empty and installs a cancel listener.
 */
package com.teldaza.basehellowords.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.utils.StringUtil;

public class HsDialog extends Dialog {
	
	private Context ctx;
	private GenericTask mTask;
	private String content;
	
	public HsDialog(Context context, int theme, String content, boolean cancelable, boolean touchOutside, GenericTask task) {
		super(context, theme);
		ctx = context;
		this.content = content;
		mTask = task;
		setCancelable(cancelable);
		setCanceledOnTouchOutside(touchOutside);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loading_dialog);
		if(StringUtil.isEmpty(content)){
			findViewById(R.id.dialog_title).setVisibility(View.GONE);
		}else{
			findViewById(R.id.dialog_title).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.dialog_title)).setText(content);
		}
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog cancels the task with true, then drops the reference so a
				// repeated cancel does nothing.
				if(mTask != null){
					mTask.cancel(true);
					mTask = null;
				}
			}
		});
	}
}
