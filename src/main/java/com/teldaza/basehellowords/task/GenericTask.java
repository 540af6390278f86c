/*
 * AsyncTask base that forwards each life-cycle step to an optional TaskListener. Subclasses put
 * their work in _doInBackground, and the start, progress, result and cancellation events are
 * passed on together with the task itself. setListener must be called before execute for
 * onPreExecute to reach the listener.
 */
package com.teldaza.basehellowords.task;

import android.os.AsyncTask;

/**
 * AsyncTask whose work is done in _doInBackground and whose events are relayed to a TaskListener.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	private TaskListener mListener;

	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if (mListener != null) {
			// Only the first published value is passed on; publishProgress() with no values gives
			// null.
			mListener.onProgressUpdate(this, values.length > 0 ? values[0] : null);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mListener != null) {
			mListener.onCancelled(this);
		}
	}
}
