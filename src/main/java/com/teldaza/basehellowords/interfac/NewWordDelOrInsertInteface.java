package com.teldaza.basehellowords.interfac;

/**
 * Callback for adding or removing a new word on a page; the meaning of state and status values is
 * set by callers.
 */
public interface NewWordDelOrInsertInteface
{
	/**
	 * insert or delete new word
	 * @param flag insert or delete
	 * @param position Current position
	 */
	public void deleteOrInsertWord(int flag, int position);
	/**
	 * addOrRemoveNewWord
	 * @param status add or remove
	 * @param currentPageNow Current position
	 * @param iconWidth icon Width
	 */
	public void addOrRemoveNewWord(int status,int currentPageNow, final int iconWidth);
}
