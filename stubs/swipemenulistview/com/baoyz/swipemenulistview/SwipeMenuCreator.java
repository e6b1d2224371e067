// Stand-in for the swipe-menu list widget library (com.baoyz.swipemenulistview): a small working
// replacement with only the members this app calls.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of each row; called once for every row view the list makes.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
