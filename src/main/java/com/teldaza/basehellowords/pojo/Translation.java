/*
 * Read-only name of a course or category in one language; instances are Serializable so they can
 * be serialised along with an owning object.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;

/**
 * @ClassName: Translation
 * @Description: a course or category name in one language, e.g. {"Language":"English","Name":"Beginner class"}
 */
public class Translation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String Language;
	private String Name;

	public String getLanguage() {
		return Language;
	}

	public String getName() {
		return Name;
	}
}
