/*
 * Tests SwipeBackActivity through Screen, a subclass whose content is a single TextView. A swipe
 * must finish the activity only when it starts at the left edge, swiping is enabled and the left
 * edge has been set. Dialog id 15 must bring up a progress dialog that dismissDialog hides.
 */
package com.landavia.westerndoctorservice.swipeView;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class SwipeBackActivityTest {

	public static class Screen extends SwipeBackActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(new TextView(this));
		}
	}

	/**
	 * A press, ten even moves and a release, all at height 200; from 2 to 300 each move adds 29.8
	 * px.
	 */
	private static void swipe(SwipeBackActivity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, 200, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void aSwipeFromTheLeftEdgeGoesBack() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		swipe(screen, 40, 300);
		// A start at x 40 must not count as an edge swipe.
		assertFalse("not from the edge", screen.isFinishing());
		screen.setSwipeBackEnable(false);
		swipe(screen, 2, 300);
		assertFalse("disabled", screen.isFinishing());
		screen.setSwipeBackEnable(true);
		// Only with swiping on again and the left edge set does a swipe from x 2 finish the
		// screen.
		screen.setEdgeLeft();
		swipe(screen, 2, 300);
		assertTrue(screen.isFinishing());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void dialog15IsAWaitDialog() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.showDialog(15);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// (Robolectric's removeDialog forgets the dialog without closing it; dismissDialog closes it.)
		screen.dismissDialog(15);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
