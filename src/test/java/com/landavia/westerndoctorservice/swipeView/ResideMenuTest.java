/*
 * Checks that ResideMenu passes touches to the activity's content while closed, and that when it
 * is opened to the right at half scale a tap on the shrunk content closes it instead of clicking
 * it. A single Button is the content, and one list records its clicks and the menu callbacks
 * together, so one assertion checks both what happened and in which order.
 */
package com.landavia.westerndoctorservice.swipeView;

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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ResideMenuTest {

	/**
	 * A press and release 10 ms apart at one point, then a second of main-looper time so any menu
	 * animation ends before the next step.
	 */
	private static void tap(ResideMenu menu, float x, float y) {
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void touchesReachTheContentAndATapOnTheShrunkContentClosesTheMenu() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		Button button = new Button(activity);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calls.add("click");
			}
		});
		activity.setContentView(button);
		final ResideMenu menu = new ResideMenu(activity);
		menu.setMenuListener(new ResideMenu.OnMenuListener() {
			@Override
			public void openMenu() {
				calls.add("open " + menu.getScaleDirection());
			}

			@Override
			public void closeMenu() {
				calls.add("close");
			}
		});
		menu.attachToActivity(activity);
		menu.setScaleValue(0.5f);
		menu.addMenuItem(new TextView(activity), 0);
		menu.addMenuItem(new TextView(activity), 1);
		// Lets the first layout run so that getWidth and getHeight below are not zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		int w = menu.getWidth(), h = menu.getHeight();
		tap(menu, w / 2, h / 2);
		menu.openMenu(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The right menu leaves the content on the left quarter of the screen.
		tap(menu, w / 8, h / 2);
		// The click appears once, so the second tap reached only the menu.
		assertEquals("[click, open 1, close]", calls.toString());
	}
}
