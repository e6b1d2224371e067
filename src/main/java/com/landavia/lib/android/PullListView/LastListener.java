/*
 * Callback through which the pull-to-refresh list reports that scrolling stopped at its end.
 */
package com.landavia.lib.android.PullListView;

/**
 * Told by PullToRefreshListView when a scroll of the list comes to rest with its last item in
 * view.
 */
public interface LastListener {
	void setislast(boolean isLast);
}
