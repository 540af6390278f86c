package com.teldaza.basehellowords.view.xlistview;

/**
 * Called when the list's "load more" footer asks for the next page.
 */
public interface IXListViewLoadMore {
	void onLoadMore();
}
