package com.teldaza.basehellowords.task;

/**
 * Enum to track what happens to Tasks
 */
public enum TaskResult {
	OK, FAILED, CANCELLED, NOT_FOLLOWED_ERROR, IO_ERROR, AUTH_ERROR
}
