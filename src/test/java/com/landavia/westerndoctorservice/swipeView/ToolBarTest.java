/*
 * Builds ToolBar from an attribute set as XML inflation would, then reads its back, title and
 * function views to check the title text and the function image. It checks that back and function
 * clicks reach their own listeners, and that the setters later change the title and hide the
 * image. A second test checks that function_displayable set to false hides the image from the
 * start.
 */
package com.landavia.westerndoctorservice.swipeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;

@RunWith(RobolectricTestRunner.class)
public class ToolBarTest {

	@Test
	public void xmlAttributesApplyAndClicksReachTheListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ToolBar bar = new ToolBar(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.toolbar_title, "我的客户")
				.addAttribute(R.attr.function_image, "@android:drawable/ic_menu_add")
				.build());
		// The children are taken by index as back, title and function image, so any change in that
		// order breaks these casts.
		TextView back = (TextView) bar.getChildAt(0);
		TextView title = (TextView) bar.getChildAt(1);
		ImageView function = (ImageView) bar.getChildAt(2);
		assertEquals("我的客户", title.getText().toString());
		assertNotNull(function.getDrawable());
		assertEquals(View.VISIBLE, function.getVisibility());

		final List<String> clicks = new ArrayList<String>();
		bar.setBackListener(new onBackListener() {
			@Override
			public void onToolbarBackClick() {
				clicks.add("back");
			}
		});
		bar.setFunctionListener(new onFunctionListener() {
			@Override
			public void onToolbarFunctionClick() {
				clicks.add("function");
			}
		});
		back.performClick();
		function.performClick();
		// Each click reached its own listener, in the order made.
		assertEquals("[back, function]", clicks.toString());

		bar.setFunctionDisplayable(false);
		// GONE, so the hidden image also takes no space in the bar.
		assertEquals(View.GONE, function.getVisibility());
		bar.setTitle("补充产品");
		assertEquals("补充产品", title.getText().toString());
	}

	@Test
	public void functionDisplayableFalseInXmlHidesTheButton() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Even with an image given, "false" for function_displayable hides the button from
		// construction on.
		ToolBar bar = new ToolBar(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.function_image, "@android:drawable/ic_menu_add")
				.addAttribute(R.attr.function_displayable, "false")
				.build());
		assertEquals(View.GONE, bar.getChildAt(2).getVisibility());
	}
}
