/*
 * Gives TaskListener empty pre-execute, progress and cancel handlers. Being abstract, it leaves
 * getName and onPostExecute(GenericTask, TaskResult) to subclasses.
 */
package com.teldaza.basehellowords.task;

public abstract class TaskParamAdapter implements TaskListener {
	public TaskParamAdapter() {

	}

	@Override
	public void onPreExecute(GenericTask task) {
	}

	public void onPostExecute(GenericTask task, String param) {
	}

	@Override
	public void onProgressUpdate(GenericTask task, Object param) {

	}

	@Override
	public void onCancelled(GenericTask task) {

	}

	@Override
	public abstract String getName();
}
