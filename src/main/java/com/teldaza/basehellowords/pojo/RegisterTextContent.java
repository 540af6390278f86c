/*
 * Read-only reply model; keys missing from the reply leave Success false and Content null.
 */
package com.teldaza.basehellowords.pojo;

/**
 * @ClassName: RegisterTextContent
 * @Description: text shown on the register screen, e.g. {"Success":true,"Content":"..."}
 */
public class RegisterTextContent {

	private boolean Success;
	private String Content;

	public boolean isSuccess() {
		return Success;
	}

	public String getContent() {
		return Content;
	}
}
