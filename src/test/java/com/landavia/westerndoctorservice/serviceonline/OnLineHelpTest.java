/*
 * Shares helpers with the chat tests and runs online help end to end against the fake server.
 * Lists are awaited until rows appear and are laid out by hand with layout(). Private HelpActivity
 * fields are reached by reflection, to hold its poll thread back before setup and to post single
 * ticks. The first test walks the conversation tabs into a chat and back; the second sends text
 * with an emoji and a link, then opens the link.
 */
package com.landavia.westerndoctorservice.serviceonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.login.WebviewActivity;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.model.User;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Online help: the conversations by partner type, and a chat with text, emoji and links. */
public class OnLineHelpTest extends ServerTest {

	/**
	 * Gives the ListView inside the pull-to-refresh view with that id once it has a row, laying it
	 * out on each check because rows appear only after layout.
	 */
	static ListView list(View root, int id) throws Exception {
		ListView list = ((PullToRefreshListView) root.findViewById(id)).getListView();
		waitUntil(() -> {
			layout(list);
			return list.getChildCount() > 0;
		});
		return list;
	}

	/** The conversation list once its first row shows the name. */
	static ListView conversations(OnLineHelpActivity help, String name) throws Exception {
		waitUntil(() -> {
			// Looked up afresh on each check and again on return, so the list is the one showing
			// now, not one held from before a tab switch.
			ListView l = ((PullToRefreshListView) help.findViewById(R.id.showproduct).findViewById(R.id.list)).getListView();
			layout(l);
			return l.getChildCount() > 0 && name.equals(text(l.getChildAt(0), R.id.doctor_name_by_say));
		});
		return ((PullToRefreshListView) help.findViewById(R.id.showproduct).findViewById(R.id.list)).getListView();
	}

	/**
	 * Builds the chat with its 8-second poll thread kept from looping: SystemClock.sleep does not
	 * wait under Robolectric, so the thread would poll without pause. poll() sends one tick.
	 */
	static ActivityController<HelpActivity> chat(Intent intent) throws Exception {
		ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, intent);
		// The flag is cleared on the built instance before setup() runs its lifecycle; a renamed
		// field makes getDeclaredField throw NoSuchFieldException.
		java.lang.reflect.Field upData = HelpActivity.class.getDeclaredField("upData");
		upData.setAccessible(true);
		upData.setBoolean(c.get(), false);
		return c.setup();
	}

	/** The doctor's info, as the main screen fetches it after login. */
	static void info() throws Exception {
		// Cleared first so the wait below ends only when this request's reply has been stored;
		// onError does nothing, so a failed request leaves the wait unmet.
		User.getInstance().setUserInfoModel(null);
		com.landavia.westerndoctorservice.dao.LandaviaApi.getUserInfo(0, new com.landavia.lib.android.network.NetworkListener() {
			public void onError(int id, int code, String msg) {
			}

			public void onDao(int id, org.json.JSONObject data) {
				User.getInstance().setUserInfoModel(com.landavia.westerndoctorservice.dao.JsonToModel.getUserInfo(data));
			}

			public void onComplete(int id) {
			}
		});
		waitUntil(() -> User.getInstance().getUserInfoModel() != null);
	}

	static void poll(HelpActivity help) throws Exception {
		// The message is only queued on the activity's handler and runs when its looper next runs,
		// so callers wait for its effect instead of checking at once.
		java.lang.reflect.Field handler = HelpActivity.class.getDeclaredField("handler");
		handler.setAccessible(true);
		((android.os.Handler) handler.get(help)).sendEmptyMessage(294);
	}

	static void layout(View v) {
		// 720 px wide exactly and at most 4000 high, room for every row these tests count, since a
		// ListView makes child views only for rows that fit.
		v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 720, v.getMeasuredHeight());
	}

	static String text(View row, int id) {
		// A view that is not a TextView throws ClassCastException here.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	ActivityController<OnLineHelpActivity> openHelp() throws Exception {
		loginSeedDoctor();
		// Cleared so the wait ends only after MainActivity has fetched the info again; the next
		// screen is built from the intent the click started.
		User.getInstance().setUserInfoModel(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> User.getInstance().getUserInfoModel() != null);
		main.getWindow().getDecorView().findViewById(R.id.recommend_Doctor).performClick();
		return Robolectric.buildActivity(OnLineHelpActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void conversationsByTypeOpenTheirChatAndReadClearsTheDot() throws Exception {
		ActivityController<OnLineHelpActivity> c = openHelp();
		OnLineHelpActivity help = c.get();
		ListView agents = conversations(help, "周代理");
		settle();
		layout(agents);
		assertEquals(1, agents.getAdapter().getCount());
		View row = agents.getChildAt(0);
		assertEquals("周代理", text(row, R.id.doctor_name_by_say));
		assertEquals("13700000001", text(row, R.id.doctor_content_by_say));
		assertTrue(text(row, R.id.doctor_date_by_say).endsWith("前"));
		// The dot shows here before the chat is opened; after the chat, the same row is expected
		// without it.
		assertEquals(View.VISIBLE, row.findViewById(R.id.read_img).getVisibility());

		help.findViewById(R.id.txt_doctor).performClick();
		ListView sellers = conversations(help, "吴分销");
		assertEquals(View.INVISIBLE, sellers.getChildAt(0).findViewById(R.id.read_img).getVisibility());
		// The other tab's row shows neither dot nor date.
		assertEquals(View.GONE, sellers.getChildAt(0).findViewById(R.id.doctor_date_by_say).getVisibility());

		help.findViewById(R.id.txt_customer).performClick();
		Intent desk = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), desk.getComponent().getClassName());
		// The customer tab opens the chat with no cid, which is the help desk.
		assertNull(desk.getStringExtra("cid"));

		help.findViewById(R.id.txt_distributor).performClick();
		agents = conversations(help, "周代理");
		// Back on the first tab, its row opens the chat with that conversation's cid and type.
		agents.performItemClick(agents.getChildAt(0), 0, 0);
		Intent chat = shadowOf(help).getNextStartedActivity();
		assertEquals("4001", chat.getStringExtra("cid"));
		assertEquals("6", chat.getStringExtra("cid_type"));
		ActivityController<HelpActivity> hc = chat(chat);
		ListView messages = list(hc.get().getWindow().getDecorView(), R.id.chat_view);
		waitUntil(() -> {
			layout(messages);
			return messages.getChildCount() == 2;
		});
		assertEquals("王医生您好，本月的血糖仪已经发货。", text(messages.getChildAt(0), R.id.dotoct_words));
		assertEquals("好的，收到后我确认一下。", text(messages.getChildAt(1), R.id.show_users_message));
		hc.pause().stop().destroy();

		// Pause and resume reload the list while onRefresh asks again; the count is checked after
		// settle() so a second copy from the overlapping loads fails the test.
		c.pause().resume();
		// a pull while the resume's reload is on its way: the row shows once
		((OnLineHelpFragment) help.getSupportFragmentManager().findFragmentById(R.id.showproduct)).onRefresh(null);
		ListView again = conversations(help, "周代理");
		waitUntil(() -> {
			layout(again);
			return again.getChildAt(0).findViewById(R.id.read_img).getVisibility() == View.INVISIBLE;
		});
		settle();
		assertEquals(1, again.getAdapter().getCount());
	}

	@Test
	public void textWithEmojiAndALinkIsSentShownAndOpens() throws Exception {
		loginSeedDoctor();
		info();
		Intent chat = new Intent().putExtra("cid", "4001").putExtra("cid_type", "6").putExtra("name", "周代理");
		ActivityController<HelpActivity> hc = chat(chat);
		HelpActivity help = hc.get();
		ListView messages = list(help.getWindow().getDecorView(), R.id.chat_view);

		help.findViewById(R.id.btn_face).performClick();
		GridView faces = (GridView) ((ViewGroup) help.findViewById(R.id.face)).getChildAt(0);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Face 0 puts "[微笑]" ahead of the typed text, and the send button is expected once the
		// input holds text.
		faces.performItemClick(null, 0, 0);
		EditText input = (EditText) help.findViewById(R.id.et_sendmessage);
		input.append("详见 http://example.com/a");
		assertEquals(View.VISIBLE, help.findViewById(R.id.btn_send).getVisibility());
		help.findViewById(R.id.btn_send).performClick();
		List<JsonObject> services = server.store.table("services");
		// Three records were stored before, so the sent text is record 3, and the input is
		// expected empty afterwards.
		waitUntil(() -> services.size() == 4);
		assertEquals("[微笑]详见 http://example.com/a", services.get(3).get("content").getAsString());
		assertEquals("", input.getText().toString());

		waitUntil(() -> {
			layout(messages);
			return messages.getChildCount() == 3;
		});
		TextView sent = (TextView) messages.getChildAt(2).findViewById(R.id.show_users_message);
		// Exactly one ImageSpan means the emoji code is drawn as an image.
		assertTrue(((Spanned) sent.getText()).getSpans(0, sent.length(), ImageSpan.class).length == 1);
		sent.performClick();
		Intent link = shadowOf(help).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://example.com/a", link.getStringExtra("url"));
		// the link's row view taken again for a plain text opens nothing
		View plain = messages.getAdapter().getView(1, messages.getChildAt(2), messages);
		plain.findViewById(R.id.show_users_message).performClick();
		assertNull(shadowOf(help).getNextStartedActivity());
		hc.pause().stop().destroy();
	}
}
