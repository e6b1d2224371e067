/*
 * Tests AddProductActivity, the restock screen. It lists products, and each row opens
 * WebviewActivity on that product's page, whose script reports a quantity through the app
 * JavaScript interface. The quantity comes back as the web screen's result and shows on the row.
 * The toolbar's send button and a confirm dialog store one restocks record, then finish the
 * screen. A Geocoder shadow and a simulated GPS fix give the phone an address, which the product
 * page must contain. Zero, cancelled and absent quantities are left out, and when none is left
 * sending only toasts and stores nothing.
 */
package com.landavia.westerndoctorservice.client.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.login.WebviewActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: restocking, the quantities entered on each product's page, the message sent. */
public class RestockTest extends ServerTest {

	/** The phone's geocoder: every Geocoder finds the street set here. */
	@Implements(Geocoder.class)
	public static class ShadowStreet {
		/**
		 * Static because Robolectric creates the shadow instances itself; placePhoneAt sets it
		 * before the screen asks for an address.
		 */
		static String street;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, street);
			return Collections.singletonList(a);
		}
	}

	/** The phone's position and its address, as the location service will find them. */
	static void placePhoneAt(String street) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowStreet.street = street;
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the fix is simulated, and the fix is stamped with the
		// current time.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
	}

	/** The page as the web view gets it (non-ASCII quoted), and what its script hands back. */
	static String page(String url) throws Exception {
		URL u = new URL(url);
		// The multi-argument URI constructor quotes characters that are not allowed, and
		// toASCIIString turns non-ASCII ones into UTF-8 percent escapes, so a Chinese query can be
		// fetched.
		URI quoted = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
		try (InputStream in = new URL(quoted.toASCIIString()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Opens the row's product page and enters n there, as its 确定 button's script does. */
	static void enterOnProductPage(AddProductActivity restock, ListView list, int row, int n) throws Exception {
		list.performItemClick(null, row, row);
		Intent toPage = shadowOf(restock).getNextStartedActivity();
		// The page is checked to call setInputResult. Robolectric's web view runs no script, so
		// the same method is then called by reflection on the registered interface object, and
		// setAccessible covers a class that is not public.
		assertTrue(page(toPage.getStringExtra("url")).contains("window.app.setInputResult(n)"));
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, toPage).setup().get();
		Object app = shadowOf((WebView) web.findViewById(R.id.webview_page)).getJavascriptInterface("app");
		Method set = app.getClass().getMethod("setInputResult", int.class);
		set.setAccessible(true);
		set.invoke(app, n);
		waitUntil(web::isFinishing);
		// The web screen's result code and intent are what give the restock screen its quantity.
		returnResult(restock, toPage, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	static String countShown(ListView list, int row) {
		// A fresh row view, built with a null convertView, shows the adapter's state with no
		// layout needed.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.product_item_count)).getText().toString();
	}

	/** The toolbar's function button, the one way to send. */
	static View sendButton(Activity a) {
		// The function button is taken to be the toolbar's third child, so a change in the
		// toolbar's child order breaks this.
		return ((ToolBar) a.findViewById(R.id.toolbar)).getChildAt(2);
	}

	@Test
	@Config(shadows = ShadowStreet.class)
	public void quantitiesFromTheProductPagesAreSentToTheSuperior() throws Exception {
		placePhoneAt("北京市朝阳区建国路88号");
		loginSeedDoctor();
		// As the product list's header "补充产品" starts it.
		Intent intent = new Intent().putExtra("ProductType", 0).putExtra("SalesType", 1);
		AddProductActivity restock = Robolectric.buildActivity(AddProductActivity.class, intent).setup().get();
		ListView list = (ListView) restock.findViewById(R.id.product_list);
		waitUntil(() -> list.getCount() == 2);
		settle();
		assertEquals("血糖仪", ((com.landavia.westerndoctorservice.model.MianGoodsModel) list.getItemAtPosition(0))
				.getName());

		list.performItemClick(null, 0, 0);
		Intent toPage = shadowOf(restock).getNextStartedActivity();
		assertEquals("产品详情", toPage.getStringExtra("title"));
		String html = page(toPage.getStringExtra("url"));
		assertTrue(html, html.contains("北京市朝阳区建国路88号") && html.contains("血糖仪"));

		enterOnProductPage(restock, list, 0, 5);
		// A row view recycled for a product with no quantity shows none.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals("", ((TextView) recycled.findViewById(R.id.product_item_count)).getText().toString());
		// Entering 2 and then 3 on the same row leaves 3, so a later entry replaces the earlier
		// one rather than adding to it.
		enterOnProductPage(restock, list, 1, 2);
		enterOnProductPage(restock, list, 1, 3);
		assertEquals("5台", countShown(list, 0));
		assertEquals("3台", countShown(list, 1));

		assertEquals(View.VISIBLE, sendButton(restock).getVisibility());
		sendButton(restock).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("向你上级发送补充库存消息",
				((TextView) confirm.findViewById(R.id.dialog_context)).getText().toString());
		confirm.findViewById(R.id.confirm).performClick();
		waitUntil(restock::isFinishing);

		// One record is stored for doctor 1001, its goods in row order, each with identify, name
		// and count.
		List<JsonObject> sent = server.store.table("restocks");
		assertEquals(1, sent.size());
		assertEquals("1001", sent.get(0).get("doctor_id").getAsString());
		JsonArray goods = sent.get(0).getAsJsonArray("goods");
		assertEquals("[{\"identify\":\"BG100\",\"name\":\"血糖仪\",\"count\":5},"
				+ "{\"identify\":\"BP200\",\"name\":\"电子血压计\",\"count\":3}]", goods.toString());
	}

	@Test
	public void onlyRowsWithAQuantitySendAndWithNoneNothingIsSent() throws Exception {
		loginSeedDoctor();
		AddProductActivity restock = Robolectric.buildActivity(AddProductActivity.class).setup().get();
		ListView list = (ListView) restock.findViewById(R.id.product_list);
		waitUntil(() -> list.getCount() == 2);
		// With no quantities yet, confirming only toasts and stores nothing.
		sendButton(restock).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertEquals("请输入要补充的产品数量", ShadowToast.getTextOfLatestToast());
		// A page left by its back button, and a 0 entered, count as none.
		enterOnProductPage(restock, list, 0, 0);
		list.performItemClick(null, 1, 1);
		Intent toPage = shadowOf(restock).getNextStartedActivity();
		// A cancelled result with no intent stands for the page being left by its back button.
		returnResult(restock, toPage, Activity.RESULT_CANCELED, null);
		sendButton(restock).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		settle();
		// Row 0 with 0 and row 1 with no quantity send nothing, and the screen stays open.
		assertFalse(restock.isFinishing());
		assertEquals(0, server.store.table("restocks").size());

		// Only row 1, with 4, goes into goods; row 0's 0 is still left out.
		enterOnProductPage(restock, list, 1, 4);
		sendButton(restock).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitUntil(restock::isFinishing);
		assertEquals("[{\"identify\":\"BP200\",\"name\":\"电子血压计\",\"count\":4}]",
				server.store.table("restocks").get(0).getAsJsonArray("goods").toString());
	}
}
