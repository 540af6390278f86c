package com.teldaza.basehellowords.interfac;

/**
 * @Description CheckPoint的点击事件回调接口
 */
public interface CheckPointItemClickCallback
{
	/**
	 * @param WordsListSize 当前CheckPoint的单词列表大小
	 * @param id CheckPoint的id，类型为整形
	 */
	public void itemClicked(int WordsListSize, int id);
}
