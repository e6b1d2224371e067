/*
 * Tests SelectDoctorActivity as a hospital picker. Its list first loads the hospitals of the
 * address shown in tv_address, 20 per page. It reloads for an area turned on the three-wheel
 * picker, and a row tap finishes the screen with RESULT_OK and the hospital's name and id. Other
 * tests check that an area name read from the asset comes back whole, and that with no active
 * network a toast shows and the list stays empty.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.wheelview.WheelView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SelectHospitalTest extends ClientTest {

	/** Opens the area picker, turns its three wheels to the items and confirms. */
	private static void pick(Activity a, int province, int city, int district) {
		// Clicking address_layout opens the picker, and its wheels are looked up from the content
		// root and taken in the order all() returns them, as province, city, district. The confirm
		// button is found by its text; get() throws if no such view exists, which fails the test.
		a.findViewById(R.id.address_layout).performClick();
		View picker = a.findViewById(android.R.id.content);
		List<WheelView> wheels = all(picker, WheelView.class);
		wheels.get(0).setCurrentItem(province);
		wheels.get(1).setCurrentItem(city);
		wheels.get(2).setCurrentItem(district);
		all(picker, TextView.class).stream().filter(t -> "确定".contentEquals(t.getText())).findFirst()
				.get().performClick();
	}

	@Test
	public void hospitalsOfTheIpsCityThenOfAPickedDistrictAndTheChoiceReturned() throws Exception {
		// deepCopy keeps the seed hospital 1 unchanged while 21 copies get new ids 500 to 5020 and
		// new titles. The list then counts 20 after the first page and 23 after a scroll to the
		// end.
		for (int i = 0; i < 21; i++) {
			JsonObject h = server.store.find("hospitals", "id", "1").deepCopy();
			h.addProperty("id", "50" + i);
			h.addProperty("title_name", "医院" + i);
			server.store.table("hospitals").add(h);
		}
		SelectDoctorActivity a = Robolectric.buildActivity(SelectDoctorActivity.class).setup().get();
		PullToRefreshListView plv = (PullToRefreshListView) a.findViewById(R.id.list_doctor);
		ListView list = plv.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 20);
		assertEquals("北京市北京市", text(a, R.id.tv_address));
		scrollToEnd(plv);
		waitUntil(() -> list.getAdapter().getCount() == 23);

		// Wheel items 0, 0, 0 give an area with one hospital. The child count is waited for as
		// well, so that the row view exists before its name is read.
		pick(a, 0, 0, 0);
		waitUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		assertEquals("北京市北京市东城区", text(a, R.id.tv_address));
		assertEquals("东城社区卫生服务中心", ((TextView) list.getChildAt(0).findViewById(R.id.hospital_name)).getText().toString());

		// Items 1, 1, 1 give an area with no hospitals: the adapter empties and the no-data toast
		// shows, while the address still updates.
		pick(a, 1, 1, 1);
		waitUntil(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("广东省深圳市南山区", text(a, R.id.tv_address));
		assertEquals(0, list.getAdapter().getCount());

		// Items 0, 0, 2 give an area that holds hospital 1 and its copies, so the first row
		// returns id 1 in the result intent.
		pick(a, 0, 0, 2);
		waitUntil(() -> list.getAdapter().getCount() == 20 && list.getChildCount() > 0);
		list.performItemClick(null, 0, 0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("朝阳健康医院", shadowOf(a).getResultIntent().getStringExtra("hospital_name"));
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("hospital_id"));
	}

	@Test
	public void aNameAcrossTheAssetsReadsIsWhole() throws Exception {
		SelectDoctorActivity a = Robolectric.buildActivity(SelectDoctorActivity.class).setup().get();
		// Waiting for the default address means the first load is done before the picker is
		// opened.
		waitUntil(() -> "北京市北京市".equals(text(a, R.id.tv_address)));
		// 上海市's city name sits across the asset's first 1024 bytes.
		pick(a, 5, 0, 1);
		assertEquals("上海市上海市徐汇区", text(a, R.id.tv_address));
	}

	@Test
	public void withoutANetworkNoLookupIsMade() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen see no connection; the toast is checked right
		// after setup, and settle() lets any queued work run before the empty list is asserted.
		shadowOf(cm).setActiveNetworkInfo(null);
		SelectDoctorActivity a = Robolectric.buildActivity(SelectDoctorActivity.class).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前网络不可用"));
		settle();
		assertEquals(0, ((PullToRefreshListView) a.findViewById(R.id.list_doctor)).getListView().getAdapter().getCount());
	}
}
