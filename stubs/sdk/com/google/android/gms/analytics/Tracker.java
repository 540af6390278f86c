// Stand-in for Google Analytics' Tracker: no-op, nothing is tracked.
package com.google.android.gms.analytics;

/**
 * Ignores every setting, unlike the real Tracker.
 */
public class Tracker {
	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}
}
