/*
 * Stand-in for the swipe-menu list that NoticeActivity uses (not served under this package): the
 * menu of one row, filled by a SwipeMenuCreator when the row is built.
 */
package com.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
