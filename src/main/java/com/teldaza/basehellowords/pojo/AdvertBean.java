/*
 * Read-only reply wrapper; the capitalised fields match the reply's keys, and Records stays null
 * when the reply omits it.
 */
package com.teldaza.basehellowords.pojo;

import java.util.List;

/**
 * @ClassName: AdvertBean
 * @Description: reply of adv/list, e.g. {"Success":true,"Records":[{"Picture":"..."}]}
 */
public class AdvertBean {

	private boolean Success;
	private List<Advert> Records;

	public boolean isSuccess() {
		return Success;
	}

	public List<Advert> getRecords() {
		return Records;
	}
}
