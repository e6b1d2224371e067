// Stand-in for the swipe-menu list widget library (com.baoyz.swipemenulistview): a small working
// replacement with only the members this app calls.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of one row's menu, in the order they were added; that order is the index handed to
 * SwipeMenuListView.OnMenuItemClickListener.
 */
public class SwipeMenu {
	private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	SwipeMenu() {
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}
