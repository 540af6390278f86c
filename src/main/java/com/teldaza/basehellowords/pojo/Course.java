/*
 * Holds one course or subcategory record whose fields mirror the keys of the sample in the class
 * comment, and is Serializable so it can be passed as a whole object. The fixed serialVersionUID
 * of 1 lets earlier serialized copies keep loading as long as field changes stay compatible. Every
 * accessor simply stores or returns its field.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 课程的javabean,子目录或课本<br/>
 *              {"Bcid":"4655ff69-8027-4f37-8e55-3ccd2583b0f3",
 *              "Version":"1.0","Count":33
 *              ,"Picture":"images/zh/B4655ff69-8027-4f37-8e55-3ccd2583b0f3.png","Bid"
 *              :"83a95ed0-bb15-4f8c-8ece-965ce15c7710","Show":0,"Locked":2,"Name"
 *              :"入门班","Weight":"1","Translation":[{"Language":"English",
 *              "Chinese":"Beginner class"}]}
 */
public class Course implements Serializable {

	private static final long serialVersionUID = 1L;

	private String Bid;// 课本或子目录的ID

	private String Bcid;// 课本或子目录所属的目录的ID

	private String Name;// 课本或子目录的名字

	private String Picture;// 课本或子目录的图标
	
	private int Weight;// 课本优先级

	private int Count;

	/**
	 * Serializing a Course also serializes this list, which fails unless its elements are
	 * serializable; the list is held by reference, not copied.
	 */
	private List<Translation> Translation;// 课程的翻译列表

	private int Show;// 0:课本优先显示课本的封面，否则显示子目录的图片 1：课本优先显示子目录的图片，否则显示课本的封面
	
	private String Version;// 该课本课程的版本号
	
	/**
	 * 判断Course的状态:<br/>
	 * 0：课程对应的目录课程都未锁定 1：有一部分课程加锁 2：目录下所有的课程加锁
	 */
	private int Locked;

	public String getBid() {
		return Bid;
	}

	public void setBid(String bid) {
		Bid = bid;
	}

	public String getBcid() {
		return Bcid;
	}

	public void setBcid(String bcid) {
		Bcid = bcid;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getPicture() {
		return Picture;
	}

	public void setPicture(String picture) {
		Picture = picture;
	}

	public int getWeight() {
		return Weight;
	}

	public void setWeight(int weight) {
		Weight = weight;
	}

	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		Count = count;
	}

	public List<Translation> getTranslation() {
		return Translation;
	}

	public void setTranslation(List<Translation> translation) {
		Translation = translation;
	}

	public int getShow() {
		return Show;
	}

	public void setShow(int show) {
		Show = show;
	}

	public String getVersion()
	{
		return Version;
	}

	public void setVersion(String version)
	{
		Version = version;
	}
	
	/**
	 * Returns the raw value. setLocked accepts any int, so callers must handle anything outside 0,
	 * 1 and 2 themselves.
	 */
	public int getLocked() {
		return Locked;
	}

	public void setLocked(int locked) {
		Locked = locked;
	}
}
