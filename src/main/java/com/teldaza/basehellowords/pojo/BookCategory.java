/*
 * Holds one category record whose fields mirror the keys in the sample in the class comment. The
 * accessors only store and return values, and the translation list is kept by reference, so a
 * caller that changes the list returned by getTranslation changes the category's own list.
 */
package com.teldaza.basehellowords.pojo;

import java.util.List;

/**
 * @Description 目录的javabean<br/>
 *              {"Name":"全部课程","Bcid":"d5eb8ac1-0457-4fd3-a123-9437a6285080","Weight":
 *              "17","Translation"
 *              :[{"Language":"Italian","Chinese":"corsi"},{"Language"
 *              :"Korean","Chinese":"六千例文"},{"Language":"Portuguese","Chinese":
 *              "课程"},{"Language":"Japanese","Chinese":"全部课程"},{"Language":"French"
 *              ,"Chinese":"les cours"},{"Language":"Spanish","Chinese":"Libros"}
 *              ,{"Language" :"English","Chinese":"All Courses"}],"Picture":""}
 */
public class BookCategory {
	private String Bcid;// 目录的id

	private String Name;// 目录的名字
	
	private int Weight;// 权重
	
	private String Picture;// 代表目录的图片的相对地址

	/**
	 * A null or empty list is stored as given; nothing here falls back to Name when a translation
	 * is missing.
	 */
	private List<Translation> Translation;// 翻译列表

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

	public int getWeight() {
		return Weight;
	}

	public void setWeight(int weight) {
		Weight = weight;
	}

	public String getPicture() {
		return Picture;
	}

	public void setPicture(String picture) {
		Picture = picture;
	}

	public List<Translation> getTranslation() {
		return Translation;
	}

	public void setTranslation(List<Translation> translation) {
		Translation = translation;
	}
}
