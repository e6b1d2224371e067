/*
 * Exercises a three-level linked OptionsPickerView (provinces, their cities, each city's areas)
 * shown over an empty Activity. The WheelViews are found by walking the content view tree. The
 * first wheel is moved with a real drag, and the test checks that the dependent wheels reload.
 * Confirming through the 确定 button must give the listener the three selected indices and close the
 * picker. Finally setSelectOptions must reload the dependent wheels in the same way.
 */
package com.landavia.westerndoctorservice.widget.listviewcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.landavia.westerndoctorservice.wheelview.WheelView;

@RunWith(RobolectricTestRunner.class)
public class OptionsPickerViewTest {

	/**
	 * setPicker takes ArrayLists, which Arrays.asList does not return, so the items are copied
	 * into one.
	 */
	private static <T> ArrayList<T> list(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * Depth-first walk that collects every view of the given type. When text is given, only views
	 * whose text equals it are kept; the cast then needs type to be a TextView class.
	 */
	private static void find(View view, List<View> found, Class<?> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), found, type, text);
			}
		}
	}

	@Test
	public void linkedWheelsFollowAndConfirmGivesTheirIndices() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OptionsPickerView<String> picker = new OptionsPickerView<String>(activity);
		ArrayList<ArrayList<String>> cities = list(list("杭州", "宁波"), list("南京", "苏州", "无锡"));
		ArrayList<ArrayList<ArrayList<String>>> areas = list(list(list("西湖"), list("海曙")),
				list(list("玄武"), list("姑苏", "吴中"), list("梁溪")));
		picker.setPicker(list("浙江", "江苏"), cities, areas, list("1", "2"), null, null, true);
		final List<String> picked = new ArrayList<String>();
		picker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				picked.add(options1 + "," + option2 + "," + options3);
			}
		});
		picker.show();
		// Runs posted work for 100 ms so the shown picker is laid out and its wheels have the
		// heights the drag below depends on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View content = activity.findViewById(android.R.id.content);
		List<View> wheels = new ArrayList<View>();
		find(content, wheels, WheelView.class, null);
		// Wheels are collected in tree order, which the test takes to be province, city, area.
		WheelView province = (WheelView) wheels.get(0), city = (WheelView) wheels.get(1), area = (WheelView) wheels.get(2);

		// A drag up by one row moves the province wheel to 江苏: its cities and areas follow.
		int row = province.getHeight() / 5;
		long t = SystemClock.uptimeMillis();
		province.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// The finger moves up by one row, which scrolls to the next item: index 1, 江苏.
		province.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100 - row, 0));
		province.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 100 - row, 0));
		assertEquals(1, province.getCurrentItem());
		assertEquals(3, city.getAdapter().getCount());
		assertEquals("南京", city.getAdapter().getItem(0));

		// City 1 of 江苏 is 苏州, whose areas are 姑苏 and 吴中, so area item 1 is 吴中.
		city.setCurrentItem(1);
		assertEquals("吴中", area.getAdapter().getItem(1));
		area.setCurrentItem(1);

		List<View> ok = new ArrayList<View>();
		find(content, ok, TextView.class, "确定");
		ok.get(0).performClick();
		// Province 1, city 1, area 1 stand for 江苏 / 苏州 / 吴中.
		assertEquals("[1,1,1]", picked.toString());
		// Idles a second so the dismissal finishes before isShowing is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(picker.isShowing());

		// Going back to 浙江 with city 1 (宁波) must reload the city wheel to two entries and the area
		// wheel to 海曙 alone.
		picker.setSelectOptions(0, 1, 0);
		assertEquals("海曙", area.getAdapter().getItem(0));
		assertTrue(city.getAdapter().getCount() == 2);
	}
}
