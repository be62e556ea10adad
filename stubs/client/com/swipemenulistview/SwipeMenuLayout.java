/*
 * Stand-in for the swipe-menu list that NoticeActivity uses (not served under this package): a row
 * of SwipeMenuListView, the adapter's own view in front and the row's menu buttons behind its
 * right edge. Swiping left moves the content aside and reveals the buttons.
 */
package com.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuLayout extends FrameLayout {
	private View contentView;
	private LinearLayout menuView;
	private int menuWidth = 0;
	private int offset = 0;
	int position;

	SwipeMenuLayout(View contentView, final SwipeMenu menu, final SwipeMenuListView listView) {
		super(contentView.getContext());
		this.contentView = contentView;
		addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		menuView = new LinearLayout(getContext());
		menuView.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < menu.getMenuItems().size(); i++) {
			SwipeMenuItem item = menu.getMenuItems().get(i);
			TextView button = new TextView(getContext());
			button.setBackground(item.background);
			button.setText(item.title);
			button.setTextSize(item.titleSize);
			button.setTextColor(item.titleColor);
			button.setGravity(Gravity.CENTER);
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!listView.menuItemClicked(position, menu, index)) {
						close();
					}
				}
			});
			menuView.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
			menuWidth += item.width;
		}
		addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
		moveTo(0);
	}

	public View getContentView() {
		return contentView;
	}

	public boolean isOpen() {
		return offset > 0;
	}

	// Shows `distance` pixels of the menu, from 0 (closed) to the menu's whole width.
	void moveTo(int distance) {
		offset = Math.max(0, Math.min(distance, menuWidth));
		contentView.setTranslationX(-offset);
		menuView.setTranslationX(menuWidth - offset);
		menuView.setVisibility(offset > 0 ? VISIBLE : GONE);
	}

	int getOffset() {
		return offset;
	}

	// After a swipe the menu stays open when more than half of it shows.
	void settle() {
		moveTo(offset * 2 > menuWidth ? menuWidth : 0);
	}

	public void close() {
		moveTo(0);
	}
}
