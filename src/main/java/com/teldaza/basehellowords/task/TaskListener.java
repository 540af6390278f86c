/*
 * Declares the callbacks a listener gets over a GenericTask's lifecycle: before execution,
 * progress, result or cancellation, plus a name.
 */
package com.teldaza.basehellowords.task;

/**
 * Simple interface relaying events on GenericTasks.
 */
public interface TaskListener {
	public String getName();

	public void onPreExecute(GenericTask task);

	public void onPostExecute(GenericTask task, TaskResult result);

	public void onProgressUpdate(GenericTask task, Object param);

	public void onCancelled(GenericTask task);
}
