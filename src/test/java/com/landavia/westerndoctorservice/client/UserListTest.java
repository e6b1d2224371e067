/*
 * Tests UserListViewActivity's tabs of the doctor's patients. The title shows the tab's name and
 * the number of rows loaded. A pull reloads the first page of 20, scrolling to the end appends the
 * next page, and tapping a row starts UserInfoActivity with that row's id as cid and its
 * user_type. The second test shows the empty-tab message. It also checks that a cid in the
 * launching intent makes the screen open that member's info by itself and title the member tab.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.MyUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserListTest extends ClientTest {

	@Test
	public void tabsCountRefreshPageAndOpenARow() throws Exception {
		loginSeedDoctor();
		UserListViewActivity a = Robolectric.buildActivity(UserListViewActivity.class, new Intent()).setup().get();
		TextView title = title(a);
		// shows() waits for the title; the count is of rows loaded, so after the pull it reads 20
		// and only after the next page does it read 25.
		shows(title, "注册用户(1)");
		settle();
		PullToRefreshListView plv = (PullToRefreshListView) a.findViewById(R.id.list);
		assertEquals(1, plv.getListView().getAdapter().getCount());

		a.findViewById(R.id.radio_device).performClick();
		shows(title, "设备用户(1)");
		// Twenty-four patients of user_type 2 are added after the device tab has loaded, so they
		// appear only once pull() reloads. With the one seeded device user that makes 25: 20 on
		// the first page and 5 on the next.
		for (int i = 0; i < 24; i++) {
			JsonObject p = new JsonObject();
			p.addProperty("id", "90" + i);
			p.addProperty("doctor_id", "1001");
			p.addProperty("real_name", "设备" + i);
			p.addProperty("user_type", "2");
			server.store.table("patients").add(p);
		}
		PullToRefreshListView devices = (PullToRefreshListView) a.findViewById(R.id.list);
		pull(devices);
		shows(title, "设备用户(20)");
		scrollToEnd(devices);
		shows(title, "设备用户(25)");
		ListView list = devices.getListView();
		// Position 24, the last row, is the last patient added, id 9023.
		assertEquals("设备23", ((MyUser) list.getAdapter().getItem(24)).getReal_name());

		// The tap at position 24 passes that row's id and user_type 2 as the cid and userType
		// extras.
		list.performItemClick(null, 24, 24);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9023", next.getStringExtra("cid"));
		assertEquals("2", next.getStringExtra("userType"));
	}

	@Test
	public void anEmptyTabSaysSoAndAPushedCidOpensItsMember() throws Exception {
		loginSeedDoctor();
		// With every user_type 1 patient removed, the registered tab loads zero rows and shows
		// error_message_main with its message.
		server.store.table("patients").removeIf(p -> "1".equals(p.get("user_type").getAsString()));
		UserListViewActivity a = Robolectric.buildActivity(UserListViewActivity.class, new Intent()).setup().get();
		TextView title = title(a);
		shows(title, "注册用户(0)");
		assertEquals(View.VISIBLE, a.findViewById(R.id.error_message_main).getVisibility());
		assertEquals("没有注册用户", ((TextView) a.findViewById(R.id.gmessage2)).getText().toString());

		// Launched with cid 2001, the screen starts UserInfoActivity with no tap.
		// peekNextStartedActivity waits without taking the intent, so getNextStartedActivity can
		// still read it.
		UserListViewActivity pushed = Robolectric.buildActivity(UserListViewActivity.class,
				new Intent().putExtra("cid", "2001")).setup().get();
		waitUntil(() -> shadowOf(pushed).peekNextStartedActivity() != null);
		Intent next = shadowOf(pushed).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2001", next.getStringExtra("cid"));
		assertEquals("4", next.getStringExtra("userType"));
		TextView pushedTitle = title(pushed);
		assertEquals("会员用户(1)", pushedTitle.getText().toString());
	}
}
