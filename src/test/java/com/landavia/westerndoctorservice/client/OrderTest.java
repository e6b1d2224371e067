/*
 * Exercises OrderActivity's service and product order lists against the test server. It covers
 * paging at 20 rows, status tabs, the subordinate-orders popup, per-row pictures fetched into the
 * file cache, and detail screens whose edits are written back. Extra orders are cloned from seeded
 * rows so that they belong to the logged-in doctor. rows() is the point of synchronisation: after
 * each tab switch it waits until the adapter holds the expected count and the list has drawn rows.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.westerndoctorservice.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends ClientTest {

	private static PullToRefreshListView list(Activity a) {
		// Searched inside the showproduct layout.
		return (PullToRefreshListView) a.findViewById(R.id.showproduct).findViewById(R.id.list);
	}

	private static String row(Activity a, int row, int id) {
		return ((TextView) list(a).getListView().getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void rows(Activity a, int n) throws Exception {
		// `getChildCount() > 0 == n > 0` asks for drawn rows when n is positive and for none when
		// n is zero, so an empty list can pass too.
		waitUntil(() -> list(a).getListView().getAdapter().getCount() == n && list(a).getListView().getChildCount() > 0 == n > 0);
	}

	/** One more order of the doctor's own. */
	private void order(String ordid, String status) {
		// Copied from the seeded order O1002 so the new order keeps its doctor and goods. Only the
		// id, the status and a fixed c_time of 100 change.
		JsonObject o = server.store.find("orders", "ordid", "O1002").deepCopy();
		o.addProperty("ordid", ordid);
		o.addProperty("status", status);
		o.addProperty("c_time", "100");
		server.store.table("orders").add(o);
	}

	@Test
	public void serviceOrdersPagedAndShown() throws Exception {
		loginSeedDoctor();
		for (int i = 0; i < 21; i++) {
			JsonObject o = server.store.find("serviceOrders", "id", "S1001").deepCopy();
			o.addProperty("id", "S2" + i);
			o.addProperty("user_name", "用户" + i);
			// Order times count down from 1000. The first row shown is still the seeded order, not
			// one of these.
			o.addProperty("order_time", String.valueOf(1000 - i));
			server.store.table("serviceOrders").add(o);
		}
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class).setup().get();
		rows(a, 20);
		assertEquals("申请用户:刘秀英", row(a, 0, R.id.content));
		scrollToEnd(list(a));
		// 22 rows are the 21 added here plus the seeded S1001.
		rows(a, 22);
		list(a).getListView().getChildAt(0).performClick();
		OrderServiceDetActivity det = next(a, OrderServiceDetActivity.class);
		assertEquals("刘秀英", text(det, R.id.name));
		assertEquals("13900000002", text(det, R.id.phone));
		assertEquals("王明", text(det, R.id.doctor));
	}

	@Test
	public void eachOrderShowsItsOwnPictureAfterAStatusChange() throws Exception {
		loginSeedDoctor();
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class).setup().get();
		a.findViewById(R.id.productorder).performClick();
		rows(a, 1);
		File g3 = new File(FileFromUrl.getFileCachepath(a, "g3.png", 1));
		// g1 is the picture of the row shown first. g3 belongs to the order shown after the status
		// change and is fetched only then, which shows the reused row does not keep the old
		// picture.
		waitUntil(() -> new File(FileFromUrl.getFileCachepath(a, "g1.png", 1)).exists());
		assertFalse(g3.exists());
		a.findViewById(R.id.order_fenxiao).performClick();
		rows(a, 1);
		assertEquals("血糖试纸", row(a, 0, R.id.tv_good_name));
		waitUntil(g3::exists);
	}

	@Test
	public void productOrdersByStatusConfirmReceiptAndSubordinates() throws Exception {
		loginSeedDoctor();
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class).setup().get();
		a.findViewById(R.id.productorder).performClick();
		rows(a, 1);
		assertEquals("产品订单", text(a, R.id.order_title));
		assertEquals("血糖仪", row(a, 0, R.id.tv_good_name));
		assertEquals("已发货", row(a, 0, R.id.order_status));
		assertEquals("共2件商品", row(a, 0, R.id.order_money));
		list(a).getListView().getChildAt(0).findViewById(R.id.order_receipt).performClick();
		// The confirm button in the dialog sets O1001's status to 3 on the server. The test waits
		// for error_message_main, which the screen shows after the change.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitUntil(() -> a.findViewById(R.id.error_message_main).getVisibility() == View.VISIBLE);
		assertEquals("3", stored("orders", "ordid", "O1001", "status"));

		// Twenty more status-3 orders and one status-1 order overfill the fenxiao tab's first
		// page, which grows to 22 rows after scrolling.
		for (int i = 0; i < 20; i++) {
			order("O3" + i, "3");
		}
		order("O40", "1");
		a.findViewById(R.id.order_fenxiao).performClick();
		rows(a, 20);
		assertEquals(View.GONE, list(a).getListView().getChildAt(0).findViewById(R.id.order_receipt).getVisibility());
		scrollToEnd(list(a));
		rows(a, 22);

		a.findViewById(R.id.layout_order).performClick();
		// The popup's layout_regi entry switches to the subordinates' orders, a single row typed
		// as a user order.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.layout_regi).performClick();
		rows(a, 1);
		assertEquals("电子血压计", row(a, 0, R.id.tv_good_name));
		assertEquals("用户订单", row(a, 0, R.id.order_type));
	}

	@Test
	public void orderDetailsChangedOnTheServerAndOnScreen() throws Exception {
		loginSeedDoctor();
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class).setup().get();
		a.findViewById(R.id.productorder).performClick();
		rows(a, 1);
		list(a).getListView().getChildAt(0).performClick();
		OrderDetailActivity d = next(a, OrderDetailActivity.class);
		assertEquals("王明", text(d, R.id.order_name));
		assertEquals("已支付", text(d, R.id.order_pay));
		assertEquals("顺丰速运", text(d, R.id.order_company));
		assertEquals("SF1234567890", text(d, R.id.order_numbers));
		assertEquals("10", text(d, R.id.order_freight));
		assertEquals("已发货", text(d, R.id.order_status));

		// Each pick writes its value to the server, and the screen confirms with a success toast.
		// The toasts are reset between picks so that the second wait cannot pass on the first
		// toast.
		choose(d, R.id.layout_pay, 0);
		waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("未支付", text(d, R.id.order_pay));
		assertEquals("0", stored("orders", "ordid", "O1001", "paystatus"));
		ShadowToast.reset();
		choose(d, R.id.layout_status, 2);
		waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已收货", text(d, R.id.order_status));
		assertEquals("3", stored("orders", "ordid", "O1001", "status"));
		choose(d, R.id.layout_company, 1);
		// The courier pick is checked on screen only.
		assertEquals("中通快递", text(d, R.id.order_company));

		d.findViewById(R.id.layout_freight).performClick();
		OrderProductUpdateActivity u = next(d, OrderProductUpdateActivity.class);
		EditText field = (EditText) u.findViewById(R.id.update_mobile_xiu);
		assertEquals("10", field.getText().toString());
		// A value of one space is refused like an empty one, so the editor stays open.
		field.setText(" ");
		function(u, R.id.update_bar);
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		field.setText("15");
		function(u, R.id.update_bar);
		// Once 15 is accepted, the editor's result carries it back to the detail screen.
		result(d, u);
		assertEquals("15", text(d, R.id.order_freight));
	}
}
