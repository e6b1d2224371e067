/*
 * Shared helpers for the article screen tests, built on the server-backed base class. main logs
 * the seeded doctor in and waits until the main screen has loaded the user's info; openHome clicks
 * the work entry there and builds ArticleActivity from the intent it started. The static helpers
 * read text by id, wait for a pull-to-refresh list to hold rows, search a view tree for a text,
 * click a list row by adapter position, and lay a view out at a fixed width so that its rows get
 * bound.
 */
package com.landavia.westerndoctorservice.article;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.model.User;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens the blog home as the doctor does: log in, the main screen, its menu entry 工作情况. */
abstract class ArticleBase extends ServerTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	MainActivity main() throws Exception {
		loginSeedDoctor();
		// Clearing the cached user info first gives the wait below meaning: it can only pass once
		// MainActivity has fetched that info again.
		User.getInstance().setUserInfoModel(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> User.getInstance().getUserInfoModel() != null);
		return main;
	}

	ActivityController<ArticleActivity> openHome() throws Exception {
		MainActivity main = main();
		main.getWindow().getDecorView().findViewById(R.id.work).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails fast if the menu entry opened anything but the article screen; the same intent is
		// then handed to the built activity.
		assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ArticleActivity.class, next).setup();
	}

	/** The inner list of the screen's current tab, once it holds rows. */
	static ListView list(Activity home, int id) throws Exception {
		View content = home.getWindow().getDecorView();
		// The list view and its rows both appear asynchronously, so the wait needs the view to
		// exist and its inner list to hold at least one laid-out child.
		waitUntil(() -> content.findViewById(id) != null
				&& ((PullToRefreshListView) content.findViewById(id)).getListView().getChildCount() > 0);
		return ((PullToRefreshListView) content.findViewById(id)).getListView();
	}

	/** The first visible view under root showing the text. */
	static View find(View root, String text) {
		// Matches the whole text exactly, depth-first in child order, and returns the first hit or
		// null when nothing matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static void click(ListView list, int position) {
		// getChildAt takes an index among the laid-out children, so the adapter position is
		// shifted by the first visible one: position 5 with the list scrolled to 3 clicks child 2.
		// The position is also passed as the item id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** Lays the list out again after its adapter changed. */
	static void layout(View v) {
		// AT_MOST 2000 lets the list grow to its content height up to 2000 pixels, so every row
		// that fits is created and bound by this layout.
		v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 720, v.getMeasuredHeight());
	}
}
