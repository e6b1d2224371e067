/*
 * Pages, refreshes and refuses the appointment list of the green doctor screen. The seeded doctor
 * gets 21 more appointments, so the first page fills to 20 rows, and its first row is a seeded
 * appointment shown with its stored time formatted. Scrolling to the end loads the rest. A pull
 * after the table is cleared empties the list and shows the empty note, and a pull with a stale
 * token fails with a network toast.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GreenDoctorTest extends ClientTest {

	@Test
	public void appointmentsPagedRefreshedAndRefused() throws Exception {
		loginSeedDoctor();
		for (int i = 0; i < 21; i++) {
			JsonObject row = new JsonObject();
			row.addProperty("doctor_id", "1001");
			row.addProperty("user_name", "预约" + i);
			// One digit from i % 10 completes an eleven-digit number, for example 13700000003 for
			// i = 13.
			row.addProperty("user_phone", "1370000000" + (i % 10));
			// Times count down from 1000000, so every added row has a distinct appointment time.
			row.addProperty("appointment_time", String.valueOf(1000000 - i));
			server.store.table("appointments").add(row);
		}
		GreenDoctorActivity a = Robolectric.buildActivity(GreenDoctorActivity.class).setup().get();
		PullToRefreshListView plv = (PullToRefreshListView) a.findViewById(R.id.list);
		ListView list = plv.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 20 && list.getChildCount() > 0);
		View first = list.getChildAt(0);
		assertEquals("预约人：赵敏", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("电话：13900000004", ((TextView) first.findViewById(R.id.phone)).getText().toString());
		String when = stored("appointments", "user_name", "赵敏", "appointment_time");
		assertEquals("预约时间：" + UtilsMethod.TimeStamp2Date(when), ((TextView) first.findViewById(R.id.time)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.null_tv).getVisibility());

		scrollToEnd(plv);
		// 23 rows are every appointment of the doctor: the 21 added here and two already in the
		// store.
		waitUntil(() -> list.getAdapter().getCount() == 23);
		server.store.table("appointments").clear();
		pull(plv);
		waitUntil(() -> a.findViewById(R.id.null_tv).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());

		// The server refuses the stale token, so the second pull ends in the network-failure
		// toast.
		User.getInstance().setToken("stale");
		pull(plv);
		waitUntil(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
	}
}
