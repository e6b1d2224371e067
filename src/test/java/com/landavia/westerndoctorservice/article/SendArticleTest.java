/*
 * Covers the article picker opened from a patient chat and the link it leaves there. The first
 * test opens the chat for a patient, starts the picker for a result, filters it by type, picks an
 * article, hands the result back to the chat, then checks the suggests table on the server and
 * follows the link shown in the chat to the web page screen. The second builds the picker with no
 * blog home open and an expired token and expects the empty view.
 */
package com.landavia.westerndoctorservice.article;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.PrivateDoctorServiceActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** An article picked by type goes into a patient's chat, and its link there opens the page. */
public class SendArticleTest extends ArticleBase {

	@Test
	public void pickedArticleIsSentAndItsLinkOpens() throws Exception {
		// main is called only for its login and loaded user; the main screen itself is not used.
		main();
		Intent open = new Intent().putExtra("SubUserID", "2001").putExtra("name", "张建国");
		org.robolectric.android.controller.ActivityController<PrivateDoctorServiceActivity> c =
				Robolectric.buildActivity(PrivateDoctorServiceActivity.class, open).setup();
		PrivateDoctorServiceActivity chat = c.get();
		chat.findViewById(R.id.chat_art).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		SendArticle send = Robolectric.buildActivity(SendArticle.class, pick.intent).setup().get();
		// The picker's first listing holds both seeded articles before any filter is chosen.
		ListView list = list(send, R.id.message_list);
		waitUntil(() -> {
			layout(list);
			return list.getChildCount() == 2;
		});

		// 饮食 lists the diet article (type 3) only, 用药 none
		send.findViewById(R.id.rb_medicine).performClick();
		// The empty view may only exist once the medicine filter has shown no article, hence the
		// null check before the visibility.
		waitUntil(() -> send.findViewById(R.id.message_no_data) != null
				&& send.findViewById(R.id.message_no_data).getVisibility() == android.view.View.VISIBLE);
		send.findViewById(R.id.rb_food).performClick();
		ListView food = list(send, R.id.message_list);
		layout(food);
		assertEquals(1, food.getChildCount());
		assertEquals("糖尿病患者的饮食原则", text(food.getChildAt(0), R.id.message_tv_content));
		click(food, 0);
		// Clicking a row finishes the picker with RESULT_OK, the article's URL under artUrl and
		// its id under aid.
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		Intent result = shadowOf(send).getResultIntent();
		String url = result.getStringExtra("artUrl");
		assertEquals("7001", result.getStringExtra("aid"));

		// Feeding the picker's result to the chat is what sends the article; the newest suggests
		// row must carry aid 7001, type 3 and the URL as its content.
		returnResult(chat, pick.intent, Activity.RESULT_OK, result);
		List<JsonObject> suggests = server.store.table("suggests");
		waitUntil(() -> "7001".equals(suggests.get(suggests.size() - 1).get("aid").getAsString()));
		assertEquals("3", suggests.get(suggests.size() - 1).get("type").getAsString());
		assertEquals(url, suggests.get(suggests.size() - 1).get("content").getAsString());

		// the link in the chat opens the article page
		waitUntil(() -> {
			layout(chat.getWindow().getDecorView());
			return find(chat.getWindow().getDecorView(), url) != null;
		});
		find(chat.getWindow().getDecorView(), url).performClick();
		Intent www = shadowOf(chat).getNextStartedActivity();
		assertEquals(ArtWWW.class.getName(), www.getComponent().getClassName());
		ArtWWW page = Robolectric.buildActivity(ArtWWW.class, www).setup().get();
		// The web screen loads the same URL it was opened with, and its toolbar back finishes it.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		page.onToolbarBackClick();
		assertEquals(true, page.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void aFailedLoadWithNoBlogHomeOpenShowsTheEmptyList() throws Exception {
		// Clearing the static ArticleActivity.instance matches the case of no blog home open; with
		// the token set to expired, the load is expected to fail and the empty view still to show.
		ArticleActivity.instance = null;
		com.landavia.westerndoctorservice.model.User.getInstance().setToken("expired");
		SendArticle send = Robolectric.buildActivity(SendArticle.class).setup().get();
		waitUntil(() -> send.findViewById(R.id.message_no_data) != null
				&& send.findViewById(R.id.message_no_data).getVisibility() == android.view.View.VISIBLE);
	}
}
