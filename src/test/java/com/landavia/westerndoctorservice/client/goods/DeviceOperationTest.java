/*
 * End-to-end tests of the device scan screen CaptureProductActivity. A QR code is drawn into an
 * NV21 frame and fed to the camera's preview callback, and the decoded code fills the input. An
 * operation is then chosen with radio buttons, and a sale gets its customer from
 * SalesListActivity. The store's device row is checked for customer, seller and status: 3 after a
 * sale, 8 after a take-back, 1 if nothing was sent. Screens that one screen starts are built by
 * hand from the captured intent, and their result comes back through returnResult. Other tests
 * cover a typed code, the order of the checks, a cancelled customer picker and the customer list's
 * paging.
 */
package com.landavia.westerndoctorservice.client.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.ZXing.CameraManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: a device operated on by its barcode, the sale's customer picked, the server and lists. */
public class DeviceOperationTest extends ServerTest {

	/** What the camera shows: a preview frame (NV21) with the code as a QR in its middle. */
	static void showToCamera(String text) throws Exception {
		// CameraManager's private camera field is read by reflection; it exists only after open()
		// has run the surface callbacks.
		Field f = CameraManager.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(CameraManager.get());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// side is three quarters of the shorter edge; for a 640x480 preview that gives 360.
		int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
		// NV21 holds w*h luma bytes followed by w*h/2 bytes of interleaved chroma, so 640x480
		// needs 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// Chroma at 128 carries no colour; the luma plane is then filled with a bright 230 as the
		// paper around the code.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, w * h, (byte) 230);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					// Dark modules get luma 20, shifted by half the margin on each axis to centre
					// the code. For 640x480 with a side of 360, that shift is 140 across and 60
					// down, which stays inside the luma plane.
					frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = 20;
				}
			}
		}
		// The frame goes to the callback the camera has registered, as if the camera had captured
		// it.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	static CaptureProductActivity open(Intent intent) {
		// A phone set to vibrate: the scan's beep gives way to the vibration alone.
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		CaptureProductActivity capture = Robolectric.buildActivity(CaptureProductActivity.class, intent).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// The fake holder's callbacks are called by hand, so whatever the screen does on surface
		// creation happens before any frame is shown.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		return capture;
	}

	static String input(Activity a) {
		return ((EditText) a.findViewById(R.id.input_device_sn)).getText().toString();
	}

	@Test
	public void aScannedDeviceIsSoldToTheCustomerPickedAndShowsInTheSaleList() throws Exception {
		loginSeedDoctor();
		ProductSalesActivity product = Robolectric.buildActivity(ProductSalesActivity.class,
				ProductDevicesTest.productIntent("BG100", "血糖仪")).setup().get();
		waitUntil(() -> ((PullToRefreshListView) ProductDevicesTest.top(product).findViewById(R.id.list))
				.getListView().getCount() == 2);
		// The camera button's intent is used to build the capture screen, so that screen gets the
		// product's extras.
		ProductDevicesTest.top(product).findViewById(R.id.camera).performClick();
		Intent toCamera = shadowOf(product).getNextStartedActivity();
		CaptureProductActivity capture = open(toCamera);

		showToCamera("BG0004");
		waitUntil(() -> input(capture).equals("BG0004"));
		assertEquals("扫描成功", ShadowToast.getTextOfLatestToast());
		// check_device_sn accepts the code, hides the input panel and shows the operation choices.
		capture.findViewById(R.id.check_device_sn).performClick();
		assertEquals(View.GONE, capture.findViewById(R.id.input).getVisibility());
		RadioButton sell = (RadioButton) capture.findViewById(R.id.first);
		assertEquals("出售", sell.getText().toString());
		sell.performClick();
		// With sell chosen, select_option starts the customer list instead of sending a request.
		capture.findViewById(R.id.select_option).performClick();

		Intent toCustomers = shadowOf(capture).getNextStartedActivity();
		SalesListActivity customers = Robolectric.buildActivity(SalesListActivity.class, toCustomers).setup().get();
		ListView list = ((PullToRefreshListView) customers.findViewById(R.id.list)).getListView();
		waitUntil(() -> list.getCount() == 2);
		list.performItemClick(null, 1, 1);
		assertTrue(customers.isFinishing());
		// The customer list's own result code and intent are handed to the capture screen, which
		// then sends the sale for customer 3002 and finishes.
		returnResult(capture, toCustomers, shadowOf(customers).getResultCode(),
				shadowOf(customers).getResultIntent());

		waitUntil(capture::isFinishing);
		assertEquals("出售成功!", ShadowToast.getTextOfLatestToast());
		JsonObject device = server.store.find("devices", "deviceNO", "BG0004");
		assertEquals("3002", device.get("customer").getAsString());
		assertEquals("1001", device.get("seller").getAsString());
		assertEquals(3, device.get("status").getAsInt());

		// The product screen gets a cancelled result for the capture screen; the sale tab is then
		// reloaded from the store.
		returnResult(product, toCamera, Activity.RESULT_CANCELED, null);
		ProductDevicesTest.top(product).findViewById(R.id.sale).performClick();
		waitUntil(() -> ((PullToRefreshListView) ProductDevicesTest.top(product).findViewById(R.id.list))
				.getListView().getCount() == 2);
		// Laying out the window gives the rows views, which rows() needs in order to read them.
		ProductDevicesTest.layout(product.getWindow().getDecorView());
		assertEquals("[编码  BG0004, 箱号  X001]", ProductDevicesTest.rows(((PullToRefreshListView) ProductDevicesTest
				.top(product).findViewById(R.id.list)).getListView()).toString());
	}

	@Test
	public void aTypedCodeIsTakenBackWithoutACustomerAndTheChecksComeFirst() throws Exception {
		loginSeedDoctor();
		// Started directly with the extras, not from a product screen.
		CaptureProductActivity capture = open(new Intent().putExtra("ProductType", 0).putExtra("SalesType", 0));
		// With the input empty, check_device_sn only toasts; after a code is accepted,
		// select_option with no choice made toasts too.
		capture.findViewById(R.id.check_device_sn).performClick();
		assertEquals("请先输入条形码", ShadowToast.getTextOfLatestToast());
		((EditText) capture.findViewById(R.id.input_device_sn)).setText("BP0002");
		capture.findViewById(R.id.check_device_sn).performClick();
		capture.findViewById(R.id.select_option).performClick();
		assertEquals("请先选择操作类型", ShadowToast.getTextOfLatestToast());

		// Back from the options returns to the code, which stays; a second 确定 goes on.
		capture.findViewById(R.id.back).performClick();
		assertEquals(View.VISIBLE, capture.findViewById(R.id.input).getVisibility());
		assertFalse(capture.isFinishing());
		capture.findViewById(R.id.check_device_sn).performClick();
		RadioButton takeBack = (RadioButton) capture.findViewById(R.id.second);
		assertEquals("回收", takeBack.getText().toString());
		takeBack.performClick();
		capture.findViewById(R.id.select_option).performClick();
		// Taking a device back needs no customer: no screen is started, and the request goes out
		// at once.
		assertEquals(null, shadowOf(capture).getNextStartedActivity());
		waitUntil(capture::isFinishing);
		assertEquals("回收成功!", ShadowToast.getTextOfLatestToast());
		JsonObject device = server.store.find("devices", "deviceNO", "BP0002");
		assertEquals(8, device.get("status").getAsInt());
		assertEquals("", device.get("customer").getAsString());
	}

	@Test
	public void aSaleWithThePickerLeftSendsNothing() throws Exception {
		loginSeedDoctor();
		// For a sale whose customer picker is cancelled, no deviceOperate call is recorded, the
		// screen stays open and the device keeps status 1.
		CaptureProductActivity capture = open(new Intent().putExtra("ProductType", 0));
		((EditText) capture.findViewById(R.id.input_device_sn)).setText("BG0004");
		capture.findViewById(R.id.check_device_sn).performClick();
		capture.findViewById(R.id.first).performClick();
		capture.findViewById(R.id.select_option).performClick();
		Intent toCustomers = shadowOf(capture).getNextStartedActivity();
		returnResult(capture, toCustomers, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(null, server.calls.get("deviceOperate"));
		assertFalse(capture.isFinishing());
		assertEquals(1, server.store.find("devices", "deviceNO", "BG0004").get("status").getAsInt());
	}

	@Test
	public void customersPastTheTwentiethArePagedInAndCanBePicked() throws Exception {
		// Twenty-three customers are added, with uids 4010 to 4032, type 2 and doctor 1001. The
		// list reaches 20 and then 25, and a third scroll to the end adds nothing.
		for (int i = 10; i < 33; i++) {
			JsonObject c = new JsonObject();
			c.addProperty("uid", "40" + i);
			c.addProperty("name", "客户" + i);
			c.addProperty("type", "2");
			c.addProperty("doctor_id", "1001");
			server.store.table("customers").add(c);
		}
		loginSeedDoctor();
		SalesListActivity customers = Robolectric.buildActivity(SalesListActivity.class).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) customers.findViewById(R.id.list);
		waitUntil(() -> pull.getListView().getCount() == 20);
		ProductDevicesTest.scrollToEnd(pull);
		waitUntil(() -> pull.getListView().getCount() == 25);
		ProductDevicesTest.scrollToEnd(pull);
		settle();
		assertEquals(25, pull.getListView().getCount());
		// Position 23 is asserted to return uid 4031 as UserID and its type 2 as UserCode.
		pull.getListView().performItemClick(null, 23, 23);
		assertEquals("4031", shadowOf(customers).getResultIntent().getStringExtra("UserID"));
		assertEquals("2", shadowOf(customers).getResultIntent().getStringExtra("UserCode"));
	}
}
