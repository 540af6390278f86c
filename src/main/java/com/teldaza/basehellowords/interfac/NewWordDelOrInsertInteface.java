package com.teldaza.basehellowords.interfac;

/**
 * Callback for adding or removing a new word on a page; the meaning of state and status values is
 * set by callers.
 */
public interface NewWordDelOrInsertInteface
{
	/**
	 * insert or delete new word
	 * @param state insert or delete
	 * @param currentPageNow Current position
	 * @param index index of item in page
	 */
	public void deleteOrInsertWord(int state, int currentPageNow, final int index);
	/**
	 * addOrRemoveNewWord
	 * @param status add or remove
	 * @param currentPageNow Current position
	 * @param iconWidth icon Width
	 */
	public void addOrRemoveNewWord(int status,int currentPageNow, final int iconWidth);
}
