/*
 * Groups the word lists for one page with a count. allNum is set on its own and is not computed
 * from either list, so it can differ from their sizes.
 */
package com.teldaza.basehellowords.pojo;

import java.util.List;

public class PageData {

	private List<WordItem> wordItems;
	private int allNum;
	private List<WordItem> noWordItems;

	public List<WordItem> getWordItems() {
		return wordItems;
	}
	public void setWordItems(List<WordItem> wordItems) {
		this.wordItems = wordItems;
	}
	public int getAllNum() {
		return allNum;
	}
	public void setAllNum(int allNum) {
		this.allNum = allNum;
	}
	public List<WordItem> getNoWordItems() {
		return noWordItems;
	}
	public void setNoWordItems(List<WordItem> noWordItems) {
		this.noWordItems = noWordItems;
	}
	


}
