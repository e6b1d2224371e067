/*
 * Exercises the doctor's own article list and the details screen against the test server. comment
 * and liked read the server's store directly to see the effect of replies and likes, and rows are
 * driven both by clicks and by calling the adapter's getView with a recycled view. One test hooks
 * a DataSetObserver to force a reload while row pictures are still loading; another uses the row's
 * swipe menu, whose first button edits and second deletes.
 */
package com.landavia.westerndoctorservice.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** My articles: the list, a swipe to edit or delete, a row's details with likes and replies. */
public class MyArticlesTest extends ArticleBase {

	JsonObject comment(String article, int i) {
		// Reads comment i of an article straight from the store, so a reply sent from the details
		// screen is checked where it lands.
		return server.store.find("articles", "id", article).getAsJsonArray("comment").get(i).getAsJsonObject();
	}

	boolean liked() {
		// True when the praise array's JSON text holds the quoted id 1001; the quotes keep an id
		// such as 10011 from matching.
		return server.store.find("articles", "id", "7001").getAsJsonArray("praise").toString().contains("\"1001\"");
	}

	@Test
	public void rowOpensDetailsWithPicturesLikesAndAReplyToTheTappedComment() throws Exception {
		ArticleActivity home = openHome().get();
		ListView list = list(home, R.id.art_list);
		// Two seeded articles give two rows: the one without a picture is row 0 and article 7001
		// is row 1.
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("饭后散步的好处", text(list.getChildAt(0), R.id.art_tv_content));
		assertEquals("评论 2", text(list.getChildAt(1), R.id.tv_reply));
		// The first article has no picture, so its image view is hidden rather than left blank.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_art_iocn).getVisibility());
		// the picture of the second article arrives and is drawn on a later pass
		waitUntil(() -> {
			layout(list);
			return list.getChildAt(1).findViewById(R.id.iv_art_iocn).getBackground() instanceof BitmapDrawable;
		});

		click(list, 1);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals("7001", next.getStringExtra("artID"));
		ArticleDetailsActivity details = Robolectric.buildActivity(ArticleDetailsActivity.class, next).setup().get();
		// The wait covers both the title and the first picture slot becoming visible; with a
		// single picture the second slot stays gone.
		waitUntil(() -> "糖尿病患者的饮食原则".equals(text(details, R.id.art_name))
				&& details.findViewById(R.id.img_1).getVisibility() == View.VISIBLE);
		assertTrue(text(details, R.id.content).contains("控制总热量"));
		assertEquals(View.GONE, details.findViewById(R.id.img_2).getVisibility());
		ListView comments = ((PullToRefreshListView) details.findViewById(R.id.comment_list)).getListView();
		layout(comments);
		// Row 0 is the article itself and rows 1 and 2 are its two comments, matching the count of
		// 2 on the list row.
		assertEquals(3, comments.getChildCount());
		assertEquals("张建国", text(comments.getChildAt(1), R.id.tv_comment_name));
		assertEquals("回复：粗细搭配，每餐一拳大小。", text(comments.getChildAt(2), R.id.reply_content));
		// that row's view taken again for a comment with no answer shows none
		assertEquals("", text(comments.getAdapter().getView(1, comments.getChildAt(2), comments), R.id.reply_content));

		// The like button toggles: the first click adds the id to praise and the second removes
		// it, each awaited on the store.
		details.findViewById(R.id.tv_like).performClick();
		waitUntil(this::liked);
		details.findViewById(R.id.tv_like).performClick();
		waitUntil(() -> !liked());

		// the second comment tapped: the answer goes to it, not to the first
		click(comments, 2);
		Dialog answer = ShadowDialog.getLatestDialog();
		assertEquals("回复  刘秀英", text(answer.getWindow().getDecorView(), R.id.answer_name));
		((EditText) answer.findViewById(R.id.ed_answer_conent)).setText("  ");
		answer.findViewById(R.id.answer).performClick();
		assertEquals("请输入回复内容!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((EditText) answer.findViewById(R.id.ed_answer_conent)).setText("少量多餐");
		answer.findViewById(R.id.answer).performClick();
		waitUntil(() -> "少量多餐".equals(comment("7001", 1).get("answer").getAsString()));
		assertEquals("", comment("7001", 0).get("answer").getAsString());
		// the article itself (row 0) opens no answer
		click(comments, 0);
		assertNull(shadowOf(details).getDialogById(0));
	}

	/**
	 * Returns the child index whose title matches, or -1; indices count laid-out children, not
	 * adapter positions.
	 */
	static int row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(text(list.getChildAt(i), R.id.art_tv_content))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void eachRowShowsItsOwnPictureThroughAReloadAndARecycledView() throws Exception {
		// A copy of article 7002 under a new id and title, with an empty string added to its
		// picture list, makes a third article.
		JsonObject blank = server.store.find("articles", "id", "7002").deepCopy();
		blank.addProperty("id", "7003");
		blank.addProperty("title", "空白配图");
		blank.getAsJsonArray("pic").add("");
		server.store.table("articles").add(blank);
		ArticleActivity home = openHome().get();
		waitUntil(() -> home.findViewById(R.id.art_list) != null);
		// The articles fragment lives in the sticky content container; onComplete with DELART is
		// the reload path used after a delete.
		ArticleFragment articles = (ArticleFragment) home.getSupportFragmentManager().findFragmentById(R.id.sticky_content);
		ListView rows = ((PullToRefreshListView) home.findViewById(R.id.art_list)).getListView();
		// the first load may come while the screen is set up: the observer waits for the reload
		// asked for below
		waitUntil(() -> rows.getAdapter().getCount() == 3);
		rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
			boolean reloaded;

			@Override
			public void onChanged() {
				// The flag makes the observer act once, on the first change that shows all three
				// rows; without it every reload would post another.
				if (!reloaded && rows.getAdapter().getCount() == 3) {
					reloaded = true;
					// the rows are bound and their pictures asked for; then the list reloads, as
					// after a delete, before those pictures come
					rows.post(() -> {
						layout(rows);
						articles.onComplete(ArticleFragment.DELART);
					});
				}
			}
		});
		articles.onComplete(ArticleFragment.DELART);
		// Three list loads: the one at setup, the one asked for just above, and the one posted by
		// the observer.
		waitUntil(() -> server.calls.getOrDefault("getArticlList", 0) == 3);
		waitUntil(() -> {
			layout(rows);
			int i = row(rows, "糖尿病患者的饮食原则");
			// Rows are found by title, and the check passes only once the pictured article's row,
			// among three children, holds a decoded bitmap.
			return i >= 0 && rows.getChildCount() == 3 && ((BitmapDrawable) rows.getChildAt(i)
					.findViewById(R.id.iv_art_iocn).getBackground()).getBitmap() != null;
		});
		// the view with that picture taken again for the article whose picture entry is empty
		View again = rows.getAdapter().getView(row(rows, "空白配图"), rows.getChildAt(row(rows, "糖尿病患者的饮食原则")), rows);
		assertNull(again.findViewById(R.id.iv_art_iocn).getBackground());
	}

	@Test
	public void swipeMenuEditsOrDeletesTheRow() throws Exception {
		ArticleActivity home = openHome().get();
		ListView list = list(home, R.id.art_list);
		waitUntil(() -> list.getChildCount() == 2);
		// Each row is a group whose second child is the swipe menu; its button 0 edits and button
		// 1 deletes.
		ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1);
		menu.getChildAt(0).performClick();
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(WriteArticleActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("7001", edit.getStringExtra("artID"));

		menu = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		menu.getChildAt(1).performClick();
		// The delete is confirmed on the server first, then on screen with one row left and the
		// empty-list view not shown.
		waitUntil(() -> server.store.find("articles", "id", "7002") == null);
		waitUntil(() -> {
			layout(list);
			return list.getChildCount() == 1;
		});
		assertEquals("糖尿病患者的饮食原则", text(list.getChildAt(0), R.id.art_tv_content));
		assertFalse(home.findViewById(R.id.art_no_data).getVisibility() == View.VISIBLE);
	}
}
