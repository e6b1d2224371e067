/*
 * Opens WebviewActivity with a title and a URL and checks the toolbar title, the loaded page and
 * the JavaScript bridge named "app". Calling the bridge's setInputResult(int) as page script would
 * must finish the activity with RESULT_OK and put the number under InputResult.
 */
package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

	@Test
	public void showsTheUrlUnderTheTitleAndHandsBackThePagesCount() throws Exception {
		Intent intent = new Intent().putExtra("title", "产品详情").putExtra("url", "http://127.0.0.1/p?id=1");
		WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		ToolBar bar = (ToolBar) activity.findViewById(R.id.webview_bar);
		// The title is the ToolBar's second child, at index 1.
		assertEquals("产品详情", ((TextView) bar.getChildAt(1)).getText().toString());
		WebView page = (WebView) activity.findViewById(R.id.webview_page);
		assertEquals("http://127.0.0.1/p?id=1", shadowOf(page).getLastLoadedUrl());

		// What the page's script does: app.setInputResult(5).
		Object app = shadowOf(page).getJavascriptInterface("app");
		// The bridge's class may not be public, so the method is reached through reflection with
		// setAccessible.
		Method set = app.getClass().getMethod("setInputResult", int.class);
		set.setAccessible(true);
		set.invoke(app, 5);
		// The result shows only after the main looper runs, so the looper is idled before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("InputResult", 0));
	}
}
