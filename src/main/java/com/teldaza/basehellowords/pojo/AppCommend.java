/*
 * Holds one recommended-app record as six string fields, each read and written only through its
 * own getter and setter with no checks or conversion, so every field stays null until it is set.
 */
package com.teldaza.basehellowords.pojo;

/*
* description:推荐App的javabean
*/
public class AppCommend {
	private String AppId;
	private String AppIcoURL;
	private String AppName;
	private String AppDescription;
	private String AppURL;
	/**
	 * The update value is kept as a plain string; nothing here parses it into a date.
	 */
	private String AppUpdated;

	public String getAppId() {
		return AppId;
	}

	public void setAppId(String appId) {
		AppId = appId;
	}

	public String getAppIcoURL() {
		return AppIcoURL;
	}

	public void setAppIcoURL(String appIcoURL) {
		AppIcoURL = appIcoURL;
	}

	public String getAppName() {
		return AppName;
	}

	public void setAppName(String appName) {
		AppName = appName;
	}

	public String getAppDescription() {
		return AppDescription;
	}

	public void setAppDescription(String appDescription) {
		AppDescription = appDescription;
	}

	public String getAppURL() {
		return AppURL;
	}

	public void setAppURL(String appURL) {
		AppURL = appURL;
	}

	public String getAppUpdated() {
		return AppUpdated;
	}

	public void setAppUpdated(String appUpdated) {
		AppUpdated = appUpdated;
	}

}
