/*
 * Tests ProductSalesActivity's buy and sale tabs for one product. Each tab places a fragment in
 * R.id.product_sales whose PullToRefreshListView lists that product's devices and boxes from the
 * store. A box row opens BoxDeviceListActivity, the list pages 20 at a time with each page loaded
 * once, and a refresh starts over at the first page. The static helpers build the launching
 * intent, find the top fragment, lay a window out so its rows get views, read the rows' first
 * lines and scroll a list to its end; DeviceOperationTest reuses them.
 */
package com.landavia.westerndoctorservice.client.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: a product's devices, bought and sold, boxes opening their devices. */
public class ProductDevicesTest extends ServerTest {

	/**
	 * ProductType and SalesType are both 0, identify is the product code and tileName is its
	 * title.
	 */
	static Intent productIntent(String identify, String name) {
		// As ShopsFragment starts it when a product row is tapped.
		return new Intent().putExtra("ProductType", 0).putExtra("SalesType", 0).putExtra("identify", identify)
				.putExtra("tileName", name);
	}

	/** The rows' first lines of the list in the fragment on top. */
	static List<String> rows(ListView list) {
		// Only child views are read, so the window must be laid out first, or the list has none.
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.number)).getText().toString());
		}
		return texts;
	}

	/** The fragment on top: the tabs add a new one over the old. */
	static View top(ProductSalesActivity activity) {
		// Call this again after each tab click; a View kept from before still belongs to the
		// fragment underneath.
		return activity.getSupportFragmentManager().findFragmentById(R.id.product_sales).getView();
	}

	static ListView list(View fragmentView) {
		return ((PullToRefreshListView) fragmentView.findViewById(R.id.list)).getListView();
	}

	static void layout(View v) {
		// A fixed 480 by 1600 measure and layout gives the lists room to create row views.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 1600);
	}

	@Test
	public void buyAndSaleTabsListBoxesAndDevicesAndABoxOpensItsDevicesOnce() throws Exception {
		loginSeedDoctor();
		ProductSalesActivity activity = Robolectric.buildActivity(ProductSalesActivity.class,
				productIntent("BG100", "血糖仪")).setup().get();
		View root = activity.getWindow().getDecorView();
		// Layout is redone on each check, because rows that arrive after a load need another pass
		// before they become children.
		waitUntil(() -> {
			layout(root);
			return list(top(activity)).getChildCount() == 2;
		});
		ListView buy = list(top(activity));
		assertEquals("[编码  BG0004, 箱号  X001]", rows(buy).toString());
		// The expected date comes from the device's lastTime through the same UtilsMethod call, so
		// the format is not written into the test.
		assertEquals(UtilsMethod.TimeStamp2Date(server.store.find("devices", "deviceNO", "BG0004").get("lastTime")
				.getAsString()), ((TextView) buy.getChildAt(0).findViewById(R.id.date)).getText().toString());
		// State is hidden on the buy tab; after the status change in the later test, the row's
		// state text is shown.
		assertEquals(View.GONE, buy.getChildAt(0).findViewById(R.id.state).getVisibility());

		top(activity).findViewById(R.id.sale).performClick();
		waitUntil(() -> {
			layout(root);
			return list(top(activity)).getChildCount() == 1;
		});
		ListView sale = list(top(activity));
		assertEquals("[箱号  X001]", rows(sale).toString());

		// Tapping the box row's layout starts the box list with boxNumber X001 and recordType 1.
		sale.getChildAt(0).findViewById(R.id.layout).performClick();
		Intent box = shadowOf(activity).getNextStartedActivity();
		assertEquals("X001", box.getStringExtra("boxNumber"));
		assertEquals("1", box.getStringExtra("recordType"));
		BoxDeviceListActivity boxes = Robolectric.buildActivity(BoxDeviceListActivity.class, box).setup().get();
		// The box screen is laid out after settle(), so its one device row has a view when it is
		// read.
		settle();
		layout(boxes.getWindow().getDecorView());
		ListView devices = ((PullToRefreshListView) boxes.findViewById(R.id.list)).getListView();
		assertEquals("[编码  BG0001]", rows(devices).toString());
		assertEquals("已绑定", ((TextView) devices.getChildAt(0).findViewById(R.id.state)).getText().toString());
	}

	/** Scrolls the list to rest with its last row in view, as a user reaching the end does. */
	static void scrollToEnd(PullToRefreshListView pull) {
		ListView list = pull.getListView();
		// The list is told that rows 0 to count-1 are visible, meaning the last row is in view.
		// The idle state then follows, as at the end of a user's scroll, which is what brings in
		// the next page.
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void pagesComeTwentyAtATimeEachOnceAndARefreshStartsOver() throws Exception {
		// Twenty-four devices are added, BG0110 to BG0133, all with status 1 and lastTime 1010 to
		// 1033. With the two seeded rows that makes 26.
		for (int i = 10; i < 34; i++) {
			JsonObject d = new JsonObject();
			d.addProperty("deviceNO", "BG01" + i);
			d.addProperty("identify", "BG100");
			d.addProperty("boxNumber", "");
			d.addProperty("owner", "1001");
			d.addProperty("seller", "");
			d.addProperty("customer", "");
			d.addProperty("status", 1);
			d.addProperty("lastTime", String.valueOf(1000 + i));
			server.store.table("devices").add(d);
		}
		loginSeedDoctor();
		ProductSalesActivity activity = Robolectric.buildActivity(ProductSalesActivity.class,
				productIntent("BG100", "血糖仪")).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) top(activity).findViewById(R.id.list);
		waitUntil(() -> pull.getListView().getCount() == 20);
		scrollToEnd(pull);
		// Two scrolls in a row still bring in one page, 26 rows and no more, and a third scroll
		// after the last page changes nothing.
		scrollToEnd(pull);
		waitUntil(() -> pull.getListView().getCount() == 26);
		scrollToEnd(pull);
		settle();
		assertEquals(26, pull.getListView().getCount());
		// The last position holds BG0110, the added device with the smallest lastTime.
		assertEquals("BG0110", ((com.landavia.westerndoctorservice.model.ProductModel) pull.getListView()
				.getItemAtPosition(25)).getDeviceNO());

		// The status change is made in the store before aotoRefresh. The reload drops back to the
		// first 20 rows, and the first row shows the sold state.
		server.store.find("devices", "deviceNO", "BG0004").addProperty("status", 3);
		pull.aotoRefresh();
		waitUntil(() -> pull.getListView().getCount() == 20);
		settle();
		assertEquals(20, pull.getListView().getCount());
		layout(activity.getWindow().getDecorView());
		assertEquals("已售出", ((TextView) pull.getListView().getChildAt(0).findViewById(R.id.state)).getText()
				.toString());
	}
}
