package com.teldaza.basehellowords.view.swipelistview;

/**
 * Fills the menu that a swipe reveals on a row; called once for every row view the list builds.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
