/*
 * Tests the shop tab's product list, a ShopsFragment inside MainActivity, fed from the server
 * store's products table. Row 0 of the list is a header that opens AddProductActivity; the product
 * rows below it open ProductSalesActivity. Later pages are loaded by calling the
 * PullToRefreshListView's scroll callbacks directly. The server returns 20 products per page, and
 * an empty result swaps the list for a message view.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.client.goods.AddProductActivity;
import com.landavia.westerndoctorservice.client.goods.ProductSalesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopsFragmentTest extends ServerTest {

	/**
	 * Kept so the tests can read the screen's views and the intents it starts.
	 */
	private MainActivity main;

	private ListView products() throws Exception {
		loginSeedDoctor();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tv_shops).performClick();
		// Idling runs the fragment transaction started by the tab click.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView lv = ((PullToRefreshListView) main.findViewById(R.id.goods_list)).getListView();
		// The header row is always counted, so a count above 1 means products have arrived.
		waitUntil(() -> lv.getCount() > 1);
		return lv;
	}

	private static void scrollToEnd(PullToRefreshListView list) {
		ListView lv = list.getListView();
		// Reports the whole list as visible from position 0, then an idle scroll state, as the
		// list would when the bottom is reached. This makes the list ask for the next page.
		list.onScroll(lv, 0, lv.getCount(), lv.getCount());
		list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theDoctorsProductsShowTheirSalesAndOpenThem() throws Exception {
		ListView lv = products();
		// Only products of type 1 are listed in this tab.
		assertEquals("header and the two products of type 1", 3, lv.getCount());
		View first = lv.getAdapter().getView(1, null, lv);
		assertEquals("血糖仪", text(first, R.id.tv_good_name));
		assertEquals("共销售 1台", text(first, R.id.product_count));
		assertEquals("电子血压计", text(lv.getAdapter().getView(2, null, lv), R.id.tv_good_name));
		// the picture comes in place of the default one
		waitUntil(() -> {
			ImageView icon = lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_good_icon);
			return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()
					!= ((BitmapDrawable) main.getResources().getDrawable(R.drawable.icon_user_def)).getBitmap().getWidth();
		});

		// Product rows send identify, tileName and SalesType 0, while the header sends SalesType
		// 1.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		Intent sales = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductSalesActivity.class.getName(), sales.getComponent().getClassName());
		assertEquals("BP200", sales.getStringExtra("identify"));
		assertEquals("电子血压计", sales.getStringExtra("tileName"));
		assertEquals(0, sales.getIntExtra("SalesType", -1));

		lv.getAdapter().getView(0, null, lv).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(AddProductActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(1, add.getIntExtra("SalesType", -1));
	}

	@Test
	public void anotherCategoryListsItsOwnProducts() throws Exception {
		loginSeedDoctor();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The "id" argument 1 makes the fragment list a different category, placed in the main
		// screen's showAllViews container.
		ShopsFragment shops = new ShopsFragment();
		Bundle args = new Bundle();
		args.putInt("id", 1);
		shops.setArguments(args);
		main.getSupportFragmentManager().beginTransaction().replace(R.id.showAllViews, shops).commit();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView lv = ((PullToRefreshListView) shops.getView().findViewById(R.id.goods_list)).getListView();
		waitUntil(() -> lv.getCount() > 1);
		// This category has the header plus a single product.
		assertEquals(2, lv.getCount());
		assertEquals("血糖试纸", text(lv.getAdapter().getView(1, null, lv), R.id.tv_good_name));
	}

	@Test
	public void productsPageByTwentyAndNoneShowsTheMessage() throws Exception {
		// With the 2 seeded type-1 products, the store holds 25. The first page shows the header
		// plus 20, giving 21, and the next page brings the total to 1+25=26.
		for (int i = 0; i < 23; i++) {
			JsonObject p = new JsonObject();
			p.addProperty("identify", "X" + i);
			p.addProperty("name", "产品" + i);
			p.addProperty("unit", "个");
			p.addProperty("remark", "");
			p.addProperty("pic", "");
			p.addProperty("type", "1");
			server.store.table("products").add(p);
		}
		ListView lv = products();
		waitUntil(() -> lv.getCount() == 21);
		// a row drawn again for a product without a picture drops the picture it showed
		View row = lv.getAdapter().getView(1, null, lv);
		ImageView icon = row.findViewById(R.id.iv_good_icon);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		lv.getAdapter().getView(3, row, lv);
		assertEquals(R.drawable.icon_user_def, shadowOf(icon.getDrawable()).getCreatedFromResId());
		PullToRefreshListView list = main.findViewById(R.id.goods_list);
		scrollToEnd(list);
		waitUntil(() -> lv.getCount() == 26);
		// A further scroll at the end finds no more pages, so the count stays at 26 after settle.
		scrollToEnd(list);
		settle();
		assertEquals(26, lv.getCount());

		server.store.table("products").clear();
		// After the store is emptied, a refresh returns no products, so the message shows and the
		// list becomes GONE.
		list.aotoRefresh();
		waitUntil(() -> main.findViewById(R.id.glayout_message).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.goods_list).getVisibility());
	}
}
