/*
 * Robolectric tests of PullToRefreshListView. They check item positions with a header the app
 * added, the deferred start of aotoRefresh, a pull-down gesture starting a refresh, and the two
 * listeners told when scrolling stops with the last row in view. setUp puts a fresh list in a
 * started activity and records each refresh call in calls. idle runs the main looper so that
 * layout and posted work happen.
 */
package com.landavia.lib.android.PullListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
	private Activity activity;
	private PullToRefreshListView list;
	private List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullToRefreshListView(activity);
		activity.setContentView(list);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("refresh");
			}
		});
	}

	private void idle() {
		// Moves the paused main looper's clock on by 100 ms and runs what comes due, including
		// layout and posted tasks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void itemPositionsCountOnlyTheAppsHeaders() {
		TextView header = new TextView(activity);
		header.setText("header");
		list.addHeaderView(header);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		final List<Integer> clicked = new ArrayList<Integer>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked.add(position);
			}
		});
		idle();
		ListView lv = list.getListView();
		// Child 1 is the first adapter row, so only the added header sits above it among the
		// ListView's children. Its click must report position 1, one past that header.
		View firstRow = lv.getChildAt(1);
		assertEquals("a", ((TextView) firstRow).getText().toString());
		lv.performItemClick(firstRow, lv.getPositionForView(firstRow), 0);
		assertEquals(1, (int) clicked.get(0));
	}

	@Test
	public void aotoRefreshCallsTheListenerSetAfterIt() {
		calls.clear();
		// aotoRefresh does not call the listener at once. The call comes on a later looper turn
		// and goes to whichever listener is set by then.
		list.aotoRefresh();
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("late");
			}
		});
		assertTrue(calls.isEmpty());
		idle();
		assertEquals("[late]", calls.toString());
		// The list stays refreshing until noticeRefreshComplete is called.
		assertTrue(list.isRefreshing());
		list.noticeRefreshComplete();
		assertTrue(!list.isRefreshing());
	}

	@Test
	public void pullingDownAtTheTopRefreshes() {
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		idle();
		long t = SystemClock.uptimeMillis();
		// Down at y 20, then moves in 40 px steps up to y 600, a pull of 580 px, with event times
		// growing alongside.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int y = 40; y <= 600; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 600, 0));
		// Exactly one refresh for the whole gesture.
		assertEquals("[refresh]", calls.toString());
	}

	@Test
	public void restingWithTheLastItemInViewTellsBothListeners() {
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				calls.add("last");
			}
		});
		list.lastListener = new LastListener() {
			@Override
			public void setislast(boolean isLast) {
				calls.add("islast " + isLast);
			}
		};
		idle();
		// Called directly with IDLE. With both rows on screen the last item is visible, and the
		// plain listener is told before lastListener.
		list.onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("[last, islast true]", calls.toString());
	}
}
