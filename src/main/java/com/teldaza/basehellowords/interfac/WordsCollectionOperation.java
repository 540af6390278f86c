package com.teldaza.basehellowords.interfac;

/**
 * Same add/remove idea as NewWordDelOrInsertInteface, but keyed by word position instead of page.
 */
public interface WordsCollectionOperation {
	/**
	 * addOrRemoveNewWord
	 * 
	 * @param status
	 *            add or remove
	 * @param wordPosition
	 *            position of the word
	 * @param WordCollectViewWidth
	 *            width of the collect view
	 */
	public void addOrRemoveNewWord(int status, int wordPosition,
			int WordCollectViewWidth);
}
