/*
 * Checks the followers and messages tabs of the article home against rows seeded into the test
 * server's store. The first test adds 21 followers and drives paging by calling the pull list's
 * scroll callbacks directly, as a scroll to the end would; the second signals the end of the
 * messages twice and expects the next page once; the third checks that only a message carrying an
 * article id starts the details screen.
 */
package com.landavia.westerndoctorservice.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;

import org.junit.Test;

/** The followers, paged, and the messages that open their article. */
public class FansMessagesTest extends ArticleBase {

	@Test
	public void fansShowNameTimeAvatarAndPageOnAtTheEnd() throws Exception {
		// Twenty-one rows plus the two seeded followers give 23: a full first page of 20 and a
		// short second page of 3.
		for (int i = 0; i < 21; i++) {
			JsonObject f = new JsonObject();
			f.addProperty("doctor_id", "1001");
			f.addProperty("userName", "读者" + i);
			f.addProperty("time", String.valueOf(1000000 + i));
			f.addProperty("userIcon", "");
			server.store.table("fans").add(f);
		}
		ArticleActivity home = openHome().get();
		home.findViewById(R.id.fans_rb).performClick();
		ListView list = list(home, R.id.fans_list);
		// The list is expected newest first, and store row 1, a seeded follower, is taken as the
		// newest, so its name and formatted time head the list.
		JsonObject newest = server.store.table("fans").get(1);
		assertEquals("刘秀英", text(list.getChildAt(0), R.id.fans_tv_name));
		assertEquals(UtilsMethod.TimeStamp2Date(newest.get("time").getAsString()),
				text(list.getChildAt(0), R.id.fans_tv_time));
		// The avatar is fetched asynchronously and only drawn on a later pass, so each poll lays
		// the list out again before checking for a bitmap.
		waitUntil(() -> {
			layout(list);
			return ((ImageView) list.getChildAt(0).findViewById(R.id.iv_fans_iocn)).getDrawable() instanceof BitmapDrawable;
		});
		assertEquals(20, list.getAdapter().getCount());

		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.fans_list);
		// onScroll with first 10, visible 10 and total 20 puts the last item in view; together
		// with the idle state change it asks for the next page.
		pull.onScroll(list, 10, 10, 20);
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> list.getAdapter().getCount() == 23);
		// a short page asks for nothing more
		pull.onScroll(list, 13, 10, 23);
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(23, list.getAdapter().getCount());
	}

	@Test
	public void aNextPageOfMessagesAskedTwiceIsAddedOnce() throws Exception {
		// Exactly 20 added notices fill the first page and leave the two seeded messages for the
		// second, so a single extra load yields 22.
		for (int i = 0; i < 20; i++) {
			JsonObject m = new JsonObject();
			m.addProperty("doctor_id", "1001");
			m.addProperty("msgtype", "1");
			m.addProperty("atid", "");
			m.addProperty("content", "通知" + i);
			m.addProperty("time", String.valueOf(1000000 + i));
			server.store.table("artMessages").add(m);
		}
		ArticleActivity home = openHome().get();
		home.findViewById(R.id.message_rb).performClick();
		ListView list = list(home, R.id.message_list);
		waitUntil(() -> list.getAdapter().getCount() == 20);
		// the end comes into view again before the next page has come
		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.message_list);
		// The two end-of-list signals go out back to back, before the first page request can
		// answer; the count must still end at 22, not 24.
		for (int i = 0; i < 2; i++) {
			pull.onScroll(list, 10, 10, 20);
			pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		waitUntil(() -> list.getAdapter().getCount() == 22);
		settle();
		assertEquals(22, list.getAdapter().getCount());
	}

	@Test
	public void aMessageOpensItsArticleButANoticeDoesNot() throws Exception {
		JsonObject notice = new JsonObject();
		notice.addProperty("doctor_id", "1001");
		notice.addProperty("msgtype", "1");
		notice.addProperty("atid", "");
		notice.addProperty("content", "系统通知");
		// A current timestamp puts this notice ahead of the seeded messages, and the test expects
		// it at row 0.
		notice.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
		server.store.table("artMessages").add(notice);
		ArticleActivity home = openHome().get();
		home.findViewById(R.id.message_rb).performClick();
		ListView list = list(home, R.id.message_list);
		// Three rows: the new notice and the two seeded messages.
		waitUntil(() -> {
			layout(list);
			return list.getChildCount() == 3;
		});
		assertEquals("系统通知", text(list.getChildAt(0), R.id.message_tv_content));
		click(list, 0);
		// The notice has an empty atid, and clicking it starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("刘秀英评论了您的文章", text(list.getChildAt(1), R.id.message_tv_content));
		click(list, 1);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ArticleDetailsActivity.class.getName(), next.getComponent().getClassName());
		// The seeded message's article id reaches the details screen through the artID extra.
		assertEquals("7001", next.getStringExtra("artID"));
	}
}
