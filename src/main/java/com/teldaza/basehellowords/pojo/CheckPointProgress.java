/*
 * Progress row kept in the local database and sent to the server. The capitalised field names
 * double as the JSON keys when a list of these is serialised for sync, and Progress is held as
 * text such as "0.5".
 */
package com.teldaza.basehellowords.pojo;

/**
 * @ClassName: CheckPointProgress
 * @Description: a user's progress in one check point, stored in check_point_progress and synced
 *               with the server, e.g. {"Cpid":"12","Bid":"3","Uid":"u1","Progress":"0.5","Status":1}.
 *               IsChange is 1 while the local progress is not yet synced.
 */
public class CheckPointProgress {

	private String Cpid;
	private String Bid;
	private String Uid;
	private String Progress;
	private int Status;
	/**
	 * Serialised with the other fields, so this flag also reaches the server in sync records.
	 */
	private int IsChange;

	public String getCpid() {
		return Cpid;
	}

	public void setCpid(String cpid) {
		Cpid = cpid;
	}

	public String getBid() {
		return Bid;
	}

	public void setBid(String bid) {
		Bid = bid;
	}

	public void setUid(String uid) {
		Uid = uid;
	}

	public String getProgress() {
		return Progress;
	}

	public void setProgress(String progress) {
		Progress = progress;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public int getIsChange() {
		return IsChange;
	}

	public void setIsChange(int isChange) {
		IsChange = isChange;
	}
}
