/*
 * String map of named inputs for a task; put overwrites an existing key, and a null value is
 * stored and read back as null.
 */
package com.teldaza.basehellowords.task;

import java.util.HashMap;

import org.apache.http.HttpException;

/**
 * String parameters handed to a GenericTask.
 */
public class TaskParams {

	private HashMap<String, String> params = new HashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	/**
	 * @return the value, or null when the key is missing
	 */
	public String getString(String key) throws HttpException {
		return params.get(key);
	}
}
