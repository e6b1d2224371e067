package com.landavia.westerndoctorservice.client;

import static com.landavia.westerndoctorservice.client.UserInfoTest.text;
import static com.landavia.westerndoctorservice.client.UserListTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SelectHospitalTest extends ServerTest {

	private static void collect(View v, List<View> out) {
		if (v instanceof WheelView || v instanceof TextView && "确定".contentEquals(((TextView) v).getText())) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Opens the area picker, turns its three wheels to the items and confirms. */
	private static void pick(Activity a, int province, int city, int district) {
		a.findViewById(R.id.address_layout).performClick();
		List<View> views = new ArrayList<>();
		collect(a.findViewById(android.R.id.content), views);
		views.removeIf(v -> v instanceof WheelView && v.getParent() == null);
		List<WheelView> wheels = new ArrayList<>();
		View ok = null;
		for (View v : views) {
			if (v instanceof WheelView) {
				wheels.add((WheelView) v);
			} else {
				ok = v;
			}
		}
		wheels.get(0).setCurrentItem(province);
		wheels.get(1).setCurrentItem(city);
		wheels.get(2).setCurrentItem(district);
		ok.performClick();
	}

	@Test
	public void hospitalsOfTheIpsCityThenOfAPickedDistrictAndTheChoiceReturned() throws Exception {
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

		pick(a, 0, 0, 0);
		waitUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		assertEquals("北京市北京市东城区", text(a, R.id.tv_address));
		assertEquals("东城社区卫生服务中心", ((TextView) list.getChildAt(0).findViewById(R.id.hospital_name)).getText().toString());

		pick(a, 1, 1, 1);
		waitUntil(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("广东省深圳市南山区", text(a, R.id.tv_address));
		assertEquals(0, list.getAdapter().getCount());

		pick(a, 0, 0, 2);
		waitUntil(() -> list.getAdapter().getCount() == 20 && list.getChildCount() > 0);
		list.performItemClick(null, 0, 0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("朝阳健康医院", shadowOf(a).getResultIntent().getStringExtra("hospital_name"));
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("hospital_id"));
	}

	@Test
	public void withoutANetworkNoLookupIsMadeButAnAreaCanBePicked() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		SelectDoctorActivity a = Robolectric.buildActivity(SelectDoctorActivity.class).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前网络不可用"));
		settle();
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.list_doctor)).getListView();
		assertEquals(0, list.getAdapter().getCount());
		pick(a, 0, 0, 2);
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}
}
