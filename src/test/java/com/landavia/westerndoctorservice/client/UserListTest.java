package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserListTest extends ServerTest {

	static void pull(PullToRefreshListView plv) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 10, 100, 300, 500 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			plv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 50, ys[i], 0));
		}
		plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 500, 0));
	}

	static void scrollToEnd(PullToRefreshListView plv) {
		ListView list = plv.getListView();
		int n = list.getAdapter().getCount();
		plv.onScroll(list, Math.max(0, n - 5), Math.min(5, n), n);
		plv.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void tabsCountRefreshPageAndOpenARow() throws Exception {
		loginSeedDoctor();
		UserListViewActivity a = Robolectric.buildActivity(UserListViewActivity.class, new Intent()).setup().get();
		TextView title = (TextView) ((ToolBar) a.findViewById(R.id.info_bar)).getChildAt(1);
		waitUntil(() -> title.getText().toString().equals("注册用户(1)"));
		settle();
		PullToRefreshListView plv = (PullToRefreshListView) a.findViewById(R.id.list);
		assertEquals(1, plv.getListView().getAdapter().getCount());

		a.findViewById(R.id.radio_device).performClick();
		waitUntil(() -> title.getText().toString().equals("设备用户(1)"));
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
		waitUntil(() -> title.getText().toString().equals("设备用户(20)"));
		scrollToEnd(devices);
		waitUntil(() -> title.getText().toString().equals("设备用户(25)"));
		ListView list = devices.getListView();
		assertEquals("设备23", ((com.landavia.westerndoctorservice.model.MyUser) list.getAdapter().getItem(24)).getReal_name());

		list.performItemClick(null, 24, 24);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9023", next.getStringExtra("cid"));
		assertEquals("2", next.getStringExtra("userType"));
	}

	@Test
	public void anEmptyTabSaysSoAndAPushedCidOpensItsMember() throws Exception {
		loginSeedDoctor();
		server.store.table("patients").removeIf(p -> "1".equals(p.get("user_type").getAsString()));
		UserListViewActivity a = Robolectric.buildActivity(UserListViewActivity.class, new Intent()).setup().get();
		TextView title = (TextView) ((ToolBar) a.findViewById(R.id.info_bar)).getChildAt(1);
		waitUntil(() -> title.getText().toString().equals("注册用户(0)"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.error_message_main).getVisibility());
		assertEquals("没有注册用户", ((TextView) a.findViewById(R.id.gmessage2)).getText().toString());

		UserListViewActivity pushed = Robolectric.buildActivity(UserListViewActivity.class,
				new Intent().putExtra("cid", "2001")).setup().get();
		waitUntil(() -> shadowOf(pushed).peekNextStartedActivity() != null);
		Intent next = shadowOf(pushed).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2001", next.getStringExtra("cid"));
		assertEquals("4", next.getStringExtra("userType"));
		TextView pushedTitle = (TextView) ((ToolBar) pushed.findViewById(R.id.info_bar)).getChildAt(1);
		assertEquals("会员用户(1)", pushedTitle.getText().toString());
	}
}
