/*
 * Example sentence with its translation, written out whole through Java serialisation. Translate
 * must be Serializable too, or writing the item fails.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;

/**
 * @ClassName: SentenceItem
 * @Description: an example sentence of a word; Audio is a relative path
 */
public class SentenceItem implements Serializable {

	/**
	 * Fixed at 1, so stored forms stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String Sid;
	private String Chinese;
	private String Pinyin;
	private String Audio;
	private TranslationItem Translate;

	public String getSid() {
		return Sid;
	}

	public void setSid(String sid) {
		Sid = sid;
	}

	public String getChinese() {
		return Chinese;
	}

	public void setChinese(String chinese) {
		Chinese = chinese;
	}

	public String getPinyin() {
		return Pinyin;
	}

	public void setPinyin(String pinyin) {
		Pinyin = pinyin;
	}

	public String getAudio() {
		return Audio;
	}

	public void setAudio(String audio) {
		Audio = audio;
	}

	public TranslationItem getTranslate() {
		return Translate;
	}

	public void setTranslate(TranslationItem translate) {
		Translate = translate;
	}
}
