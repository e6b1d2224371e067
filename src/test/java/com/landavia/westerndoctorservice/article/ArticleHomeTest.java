/*
 * Tests the article home screen against the test server: the header counts and tab switching, the
 * result of the write action, a failed count request, and the unread badge once messages are read.
 * Each test enters through the shared base's helpers and then waits on the screen's views or the
 * server's store, since all loading is asynchronous.
 */
package com.landavia.westerndoctorservice.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The blog home: reached from the main menu's 工作情况, its header, tabs and counts. */
public class ArticleHomeTest extends ArticleBase {

	@Test
	public void menuOpensTheHomeWithHeaderCountsAndTabs() throws Exception {
		ArticleActivity home = openHome().get();
		// The article count reading 2 together with the absence of dialog 1077 marks the first
		// load as finished; the other counts are only asserted after that.
		waitUntil(() -> "2".equals(text(home, R.id.article_rb)) && shadowOf(home).getDialogById(1077) == null);
		assertEquals("朝阳健康医院", text(home, R.id.name_title));
		assertEquals("2", text(home, R.id.fans_rb));
		assertEquals("2", text(home, R.id.message_rb));
		// one of the two messages is unread: the badge stays
		assertEquals(View.VISIBLE, home.findViewById(R.id.message_new_bar).getVisibility());
		ViewGroup content = (ViewGroup) home.findViewById(R.id.sticky_content);
		// The articles tab's list has to be in place before the tabs are switched.
		waitUntil(() -> content.findViewById(R.id.art_list) != null);

		home.findViewById(R.id.fans_rb).performClick();
		waitUntil(() -> content.findViewById(R.id.fans_list) != null);
		// Switching tabs swaps the indicator bars: the fans bar shows and the article bar goes.
		assertEquals(View.VISIBLE, home.findViewById(R.id.fans_bar).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.article_bar).getVisibility());

		// the toolbar's function writes an article; its RESULT_OK marks the list for a reload
		LandaviaApplication.isWrite = false;
		home.onToolbarFunctionClick();
		Intent write = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(WriteArticleActivity.class.getName(), write.getComponent().getClassName());
		// Delivering RESULT_OK back to the home is what sets the flag; the write screen itself is
		// never built here.
		returnResult(home, write, Activity.RESULT_OK, null);
		assertEquals(true, LandaviaApplication.isWrite);
		LandaviaApplication.isWrite = false;
	}

	@Test
	public void aFailedCountClosesTheWaitAndSaysWhy() throws Exception {
		MainActivity main = main();
		main.getWindow().getDecorView().findViewById(R.id.work).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Changed after the main screen has loaded and before the home is built, so the home's own
		// requests fail and should raise NetworkHttp.MSG_NETWORK.
		System.setProperty("landavia.server", "127.0.0.1:1");
		ArticleActivity home = Robolectric.buildActivity(ArticleActivity.class, next).setup().get();
		// Both the toast and the closing of the waiting dialog are required, so a failure that
		// leaves the dialog up does not pass.
		waitUntil(() -> NetworkHttp.MSG_NETWORK.equals(ShadowToast.getTextOfLatestToast())
				&& shadowOf(home).getDialogById(ArticleActivity.Waiting_Dialog) == null);
	}

	@Test
	public void readMessagesHideTheBadgeWhenTheHomeComesBack() throws Exception {
		ActivityController<ArticleActivity> c = openHome();
		ArticleActivity home = c.get();
		home.findViewById(R.id.message_rb).performClick();
		// Opening the messages tab marks them read on the server; the second stored message's read
		// field turning to 1 shows that request has landed.
		waitUntil(() -> "1".equals(server.store.table("artMessages").get(1).get("read").getAsString()));
		// Pausing and resuming runs the home's resume path again, which is where the badge is
		// expected to refresh.
		c.pause().resume();
		waitUntil(() -> home.findViewById(R.id.message_new_bar).getVisibility() == View.GONE);
		assertNull(shadowOf(home).getDialogById(1077));
	}
}
