/*
 * Stand-in for the swipe-menu list that NoticeActivity uses (not served under this package): fills
 * the menu of each row as the row is built.
 */
package com.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
