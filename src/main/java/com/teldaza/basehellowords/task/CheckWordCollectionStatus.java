/*
 * Stores the index given to the constructor; its background step returns null as the result.
 */
package com.teldaza.basehellowords.task;

public class CheckWordCollectionStatus extends GenericTask {

	private int curIndex = 0;

	public CheckWordCollectionStatus(int index) {
		this.curIndex = index;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		return null;
	}
	
}
