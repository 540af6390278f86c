/*
 * Holder of the user's profile fields, filled through setters. signStatus stays false and the
 * String fields stay null until set.
 */
package com.teldaza.basehellowords.pojo;

/**
 * @ClassName: UserInfo
 * @Description: the signed-in user as saved by UserInfoUtil
 */
public class UserInfo {

	private String uid;
	private String email;
	private String nikeName;
	private String picture;
	private boolean signStatus;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setNikeName(String nikeName) {
		this.nikeName = nikeName;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setSignStatus(boolean signStatus) {
		this.signStatus = signStatus;
	}
}
