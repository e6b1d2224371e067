package com.baoyz.swipemenulistview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landavia.lib.android.PullListView.PullToRefreshAndSwipeListView;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {

	@Test
	public void aSwipedRowsMenuItemTapReachesTheListener() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshAndSwipeListView list = new PullToRefreshAndSwipeListView(activity);
		activity.setContentView(list);
		// The order ArticleFragment uses: adapter first, then the creator and the listener.
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		list.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				for (int color : new int[] { Color.GRAY, Color.RED }) {
					SwipeMenuItem item = new SwipeMenuItem(activity);
					item.setBackground(new ColorDrawable(color));
					item.setWidth(90);
					menu.addMenuItem(item);
				}
			}
		});
		final List<String> clicks = new ArrayList<String>();
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				clicks.add(position + ":" + index + ":" + menu.getMenuItems().size());
				return false;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		ListView lv = list.getListView();
		ViewGroup row = (ViewGroup) lv.getChildAt(1);
		int y = row.getTop() + row.getHeight() / 2;
		int right = lv.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
		for (int x = right - 20; x >= right - 200; x -= 20) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, right - 200, y, 0));
		assertEquals(180, row.getScrollX());

		ViewGroup menuView = (ViewGroup) row.getChildAt(1);
		menuView.getChildAt(1).performClick();
		assertEquals("[1:1:2]", clicks.toString());
		assertEquals(0, row.getScrollX());
	}
}
