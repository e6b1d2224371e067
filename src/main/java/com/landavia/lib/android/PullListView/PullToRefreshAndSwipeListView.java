/*
 * Replaces the plain inner list of PullToRefreshListView with a SwipeMenuListView and passes the
 * menu creator and menu item click listener through to it. The base constructor calls
 * createRefreshableView, so the swipe list is in place before this class's constructor body runs.
 */
package com.landavia.lib.android.PullListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * A PullToRefreshListView whose inner list is a SwipeMenuListView: with a menu creator set, each
 * row swiped to the left shows its menu.
 */
public class PullToRefreshAndSwipeListView extends PullToRefreshListView {

	public PullToRefreshAndSwipeListView(Context context) {
		super(context);
	}

	public PullToRefreshAndSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// attrs goes to the inner list so that ListView attributes from the layout reach it.
		SwipeMenuListView listView = new SwipeMenuListView(context, attrs);
		// The layout's id and visibility belong to this view, not to the inner list.
		listView.setId(View.NO_ID);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}

	/**
	 * The cast holds because createRefreshableView here always returns a SwipeMenuListView.
	 */
	public void setMenuCreator(SwipeMenuCreator creator) {
		((SwipeMenuListView) getListView()).setMenuCreator(creator);
	}

	public void setOnMenuItemClickListener(SwipeMenuListView.OnMenuItemClickListener listener) {
		((SwipeMenuListView) getListView()).setOnMenuItemClickListener(listener);
	}
}
