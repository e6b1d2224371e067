/*
 * Tests the doctor's home list in DoctorMainFragment against the seeded server data. home() logs
 * in, clears the static DoctorMainFragment.doctorMainFragment, builds MainActivity and waits until
 * a fragment has registered there, filled plist and the user info is set. Rows are built with the
 * adapter's getView and clicked through performItemClick, and the started Intent is then read from
 * the activity's shadow. A second fragment with change_flag 1 shows the friends list with a header
 * row, and its entries lead to FriendInfoActivity.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.client.AddContactsActivity;
import com.landavia.westerndoctorservice.client.UserListViewActivity;
import com.landavia.westerndoctorservice.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DoctorMainFragmentTest extends ServerTest {

	private MainActivity main;

	private DoctorMainFragment home() throws Exception {
		loginSeedDoctor();
		// Cleared so the wait below sees the fragment of this MainActivity and not one left from
		// earlier.
		DoctorMainFragment.doctorMainFragment = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> DoctorMainFragment.doctorMainFragment != null
				&& DoctorMainFragment.doctorMainFragment.plist.size() > 0
				&& User.getInstance().getUserInfoModel() != null);
		return DoctorMainFragment.doctorMainFragment;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void privatePatientsShowLastMessageUnreadDotAndOpenTheChat() throws Exception {
		DoctorMainFragment f = home();
		ListView lv = f.listview.getListView();
		// The home list has no header, so adapter position i is plist index i.
		assertEquals(0, lv.getHeaderViewsCount());
		assertEquals(2, lv.getCount());
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("张建国", text(first, R.id.main_item_tname));
		assertEquals("[语音]", text(first, R.id.main_item_tmessage));
		// The first patient has an unread voice message, shown by the red dot and the "[语音]"
		// placeholder.
		assertEquals(View.VISIBLE, first.findViewById(R.id.redPoint).getVisibility());
		View second = lv.getAdapter().getView(1, null, lv);
		assertEquals("刘秀英", text(second, R.id.main_item_tname));
		assertEquals("血压控制得不错，继续按时服药。", text(second, R.id.main_item_tmessage));
		// Older messages show a relative count of days instead of a time.
		assertTrue(text(second, R.id.main_item_ttime).endsWith("天前"));
		assertEquals(View.GONE, second.findViewById(R.id.redPoint).getVisibility());

		lv.performItemClick(first, 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivateDoctorServiceActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2001", chat.getStringExtra("SubUserID"));
		// Opening the chat passes updateRedPoint "1" and marks the row read locally: reply_status
		// becomes "0".
		assertEquals("1", chat.getStringExtra("updateRedPoint"));
		assertEquals("张建国", chat.getStringExtra("name"));
		assertEquals("0", f.plist.get(0).getReply_status());
	}

	@Test
	public void theListPagesByTwenty() throws Exception {
		// The two seeded patients plus these 24 make 26: one page of 20 and a second page of 6.
		for (int i = 0; i < 24; i++) {
			JsonObject p = new JsonObject();
			p.addProperty("id", "90" + (10 + i));
			p.addProperty("doctor_id", "1001");
			p.addProperty("real_name", "病人" + i);
			p.addProperty("portrait", "");
			p.addProperty("private", "1");
			server.store.table("patients").add(p);
		}
		DoctorMainFragment f = home();
		assertEquals(20, f.plist.size());
		// Reaching the end loads the next page and appends it: 20 + 6 = 26.
		f.onLastItemVisible();
		waitUntil(() -> f.plist.size() == 26);
		// The last page had 6 rows, fewer than 20, so a second end reach loads nothing.
		f.onLastItemVisible();
		settle();
		assertEquals("a short last page asks no more", 26, f.plist.size());
		// A refresh starts again from the first page and replaces the list, back to 20.
		f.onRefresh(null);
		waitUntil(() -> f.plist.size() == 20);
	}

	@Test
	public void aNewFriendIsAcceptedAndAFriendOpensTheChat() throws Exception {
		home();
		Bundle args = new Bundle();
		// showTime 0 with change_flag 1 gives the friends list instead of the home list.
		args.putInt("showTime", 0);
		args.putInt("change_flag", 1);
		DoctorMainFragment friends = new DoctorMainFragment();
		friends.setArguments(args);
		main.getSupportFragmentManager().beginTransaction().add(R.id.showAllViews, friends).commit();
		waitUntil(() -> friends.plist.size() == 4);
		ListView lv = friends.listview.getListView();
		// Here a header comes first, so plist index i is at adapter position i + 1.
		assertEquals(1, lv.getHeaderViewsCount());
		View header = lv.getAdapter().getView(0, null, lv);
		assertEquals(main.getResources().getColor(R.color.product_add_addcolor),
				((TextView) ((ViewGroup) header).getChildAt(0)).getCurrentTextColor());
		header.performClick();
		assertEquals(AddContactsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The order of plist is not fixed, so the pending request from 2003 is found by its id.
		int newOne = -1;
		for (int i = 0; i < friends.plist.size(); i++) {
			if ("2003".equals(friends.plist.get(i).getUser().getId())) {
				newOne = i;
			}
		}
		View row = lv.getAdapter().getView(newOne + 1, null, lv);
		assertEquals("新", text(row, R.id.main_item_tnew));
		// A new request opens the info screen with its id under cid in the newFriendMessage
		// bundle.
		lv.performItemClick(row, newOne + 1, 0);
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals("2003", info.getBundleExtra("newFriendMessage").getString("cid"));

		FriendInfoActivity a = Robolectric.buildActivity(FriendInfoActivity.class, info).setup().get();
		waitUntil(() -> "陈晓".equals(((TextView) a.findViewById(R.id.vName)).getText().toString()));
		assertEquals("男", ((TextView) a.findViewById(R.id.vgender)).getText().toString());
		assertEquals("1990-01-05", ((TextView) a.findViewById(R.id.vbirthday)).getText().toString());
		TextView agree = a.findViewById(R.id.btn_agree);
		assertEquals("同意添加好友", agree.getText().toString());
		// Accepting sets friend_status to "1" on the server, finishes the screen and opens
		// UserListViewActivity.
		agree.performClick();
		waitUntil(a::isFinishing);
		assertEquals("1", server.store.find("patients", "id", "2003").get("friend_status").getAsString());
		assertEquals(UserListViewActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// a friend already accepted: the button opens the private-doctor chat
		int old = newOne == 0 ? 1 : 0;
		// old is whichever of plist rows 0 and 1 is not the new one, shifted by one for the
		// header.
		lv.performItemClick(lv.getAdapter().getView(old + 1, null, lv), old + 1, 0);
		FriendInfoActivity b = Robolectric.buildActivity(FriendInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitUntil(() -> ((TextView) b.findViewById(R.id.vName)).getText().length() > 0);
		TextView open = b.findViewById(R.id.btn_agree);
		assertEquals("查看私人医生服务", open.getText().toString());
		open.performClick();
		Intent chat = shadowOf(b).getNextStartedActivity();
		assertEquals(PrivateDoctorServiceActivity.class.getName(), chat.getComponent().getClassName());
		// The chat receives the friend's id and portrait URL.
		assertEquals(friends.plist.get(old).getUser().getId(), chat.getStringExtra("SubUserID"));
		assertEquals(friends.plist.get(old).getUser().getPortrait(), chat.getStringExtra("url"));
	}
}
