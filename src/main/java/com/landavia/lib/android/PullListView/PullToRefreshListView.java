/*
 * Wraps a ListView in the pull-to-refresh base, passing the layout's attributes to the inner list
 * and forwarding the common ListView calls to it. The class listens to its own list's scrolling:
 * onScroll records whether the last item is in view, and onScrollStateChanged tells the listeners
 * when a scroll comes to rest in that position. isReadyForPull lets the base allow a pull only
 * when the list shows its top.
 */
package com.landavia.lib.android.PullListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that can be pulled down to refresh. ListView attributes given to it in a layout
 * (divider, listSelector, cacheColorHint, ...) go to the inner list; its padding too.
 * <p>
 * Item positions handed to the OnItemClickListener are the inner list's: headers added with
 * addHeaderView count, the refresh indicator does not. When a scroll comes to rest with the last
 * item in view, the OnLastItemVisibleListener and lastListener are told.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	/** Told, with true, whenever a scroll comes to rest with the last item in view. */
	public LastListener lastListener;

	private OnLastItemVisibleListener onLastItemVisibleListener;
	private boolean lastItemVisible;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inner list already got the layout's padding through the same attrs, so this view
		// drops its own to keep it from being applied twice.
		setPadding(0, 0, 0, 0);
		// The list reports scrolling to this view, which tracks whether the last item is in view.
		getListView().setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// The layout's id and visibility belong to this view, not to the inner list.
		listView.setId(View.NO_ID);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getListView();
		// A hidden or childless list, such as one showing its empty view, counts as being at its
		// top, so a pull still works.
		if (listView.getVisibility() != View.VISIBLE || listView.getChildCount() == 0) {
			return true;
		}
		// At the top means the first row is in view and its top edge is not above the list's top
		// padding.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	public ListView getListView() {
		return getRefreshableView();
	}

	public void setAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public void addHeaderView(View v) {
		getListView().addHeaderView(v);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getListView().setOnItemClickListener(listener);
	}

	public void setSelection(int position) {
		getListView().setSelection(position);
	}

	/** Shows the view over the list while the list's adapter is empty. */
	public void setEmptyView(View emptyView) {
		// A view can have only one parent, so it is detached before being added to the wrapper.
		if (emptyView.getParent() instanceof ViewGroup) {
			((ViewGroup) emptyView.getParent()).removeView(emptyView);
		}
		getRefreshableViewWrapper().addView(emptyView);
		getListView().setEmptyView(emptyView);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		onLastItemVisibleListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first 5, 5 visible, 10 in total gives 10 >= 10, so true. Header and footer rows
		// count in totalItemCount, and an empty list is never "at the last item".
		lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the move to idle fires the listeners, once per rest and not on every scroll frame.
		if (scrollState == SCROLL_STATE_IDLE && lastItemVisible) {
			if (onLastItemVisibleListener != null) {
				onLastItemVisibleListener.onLastItemVisible();
			}
			if (lastListener != null) {
				lastListener.setislast(true);
			}
		}
	}
}
