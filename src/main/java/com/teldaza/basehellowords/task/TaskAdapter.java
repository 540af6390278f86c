/*
 * Listener base with no-op callbacks for the three optional events, so a subclass writes only the
 * ones it uses.
 */
package com.teldaza.basehellowords.task;

/**
 * TaskListener with empty callbacks; subclasses supply getName and onPostExecute.
 */
public abstract class TaskAdapter implements TaskListener {

	@Override
	public void onPreExecute(GenericTask task) {
	}

	@Override
	public void onProgressUpdate(GenericTask task, Object param) {
	}

	@Override
	public void onCancelled(GenericTask task) {
	}
}
