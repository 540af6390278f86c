/*
 * Read-only banner record; the field is named exactly as the reply's key.
 */
package com.teldaza.basehellowords.pojo;

/**
 * @ClassName: Advert
 * @Description: one banner; Picture is the image URI
 */
public class Advert {

	private String Picture;

	public String getPicture() {
		return Picture;
	}
}
