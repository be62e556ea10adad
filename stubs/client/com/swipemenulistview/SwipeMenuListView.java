/*
 * Stand-in for the swipe-menu list that NoticeActivity uses (not served under this package): a
 * ListView whose rows are wrapped in SwipeMenuLayout. A leftward swipe on a row reveals the menu
 * that the SwipeMenuCreator made for it; a tap elsewhere or a swipe back hides it; a tap on a menu
 * button calls the OnMenuItemClickListener with the row's position and the button's index.
 */
package com.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private int touchSlop;
	private float downX;
	private float downY;
	private int downOffset;
	private boolean swiping;
	private SwipeMenuLayout touchView;
	private SwipeMenuLayout openView;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	boolean menuItemClicked(int position, SwipeMenu menu, int index) {
		openView = null;
		return onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(position, menu, index);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(new WrapperListAdapter() {
			public ListAdapter getWrappedAdapter() { return adapter; }
			public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
			public boolean isEnabled(int position) { return adapter.isEnabled(position); }
			public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
			public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
			public int getCount() { return adapter.getCount(); }
			public Object getItem(int position) { return adapter.getItem(position); }
			public long getItemId(int position) { return adapter.getItemId(position); }
			public boolean hasStableIds() { return adapter.hasStableIds(); }
			public int getItemViewType(int position) { return adapter.getItemViewType(position); }
			public int getViewTypeCount() { return adapter.getViewTypeCount(); }
			public boolean isEmpty() { return adapter.isEmpty(); }

			public View getView(int position, View convertView, ViewGroup parent) {
				SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
				if (layout == null || adapter.getView(position, layout.getContentView(), parent) != layout.getContentView()) {
					// The menu is made when the row is built, from the creator set by then.
					SwipeMenu menu = new SwipeMenu();
					if (menuCreator != null) {
						menuCreator.create(menu);
					}
					layout = new SwipeMenuLayout(adapter.getView(position, null, parent), menu, SwipeMenuListView.this);
				}
				layout.close();
				if (layout == openView) {
					openView = null;
				}
				layout.position = position;
				return layout;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A touch that a menu button takes still reaches the swipe logic through here.
		if (trackSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (trackSwipe(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	// Returns true while a horizontal swipe owns the gesture, and for a tap that closes an open menu.
	private boolean trackSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (swiping) {
				return true;
			}
			downX = ev.getX();
			downY = ev.getY();
			View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touchView = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
			if (openView != null && (openView != touchView || downX < openView.getWidth() - openView.getOffset())) {
				// A tap anywhere but on the open menu hides it.
				openView.close();
				openView = null;
				touchView = null;
				swiping = true;
				return true;
			}
			downOffset = touchView == null ? 0 : touchView.getOffset();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (touchView == null) {
				return swiping;
			}
			float dx = downX - ev.getX();
			if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				touchView.moveTo(downOffset + (int) dx);
			}
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasSwiping = swiping;
			swiping = false;
			if (wasSwiping && touchView != null) {
				touchView.settle();
				openView = touchView.isOpen() ? touchView : null;
			}
			touchView = null;
			return wasSwiping;
		default:
			return swiping;
		}
	}
}
