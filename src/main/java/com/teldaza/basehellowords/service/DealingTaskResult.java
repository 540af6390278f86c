/*
 * Callback taking a numeric task code, a Long result and an extra object.
 */
package com.teldaza.basehellowords.service;

public interface DealingTaskResult {
	public void onTaskFinished(int taskName, Long result, Object obj);
}
