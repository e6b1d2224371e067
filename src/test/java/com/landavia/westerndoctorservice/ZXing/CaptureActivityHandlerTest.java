/*
 * Feeds one synthetic camera preview frame holding a QR code through the capture pipeline and
 * checks that the decoded text reaches the listener. The camera driver is opened first so the
 * shadow camera's preview size sets the frame size; then a CaptureActivityHandler is built with a
 * listener that only stores the result. Invoking the shadow preview callback hands the frame on,
 * and the main looper is idled repeatedly until handleDecode has run.
 */
package com.landavia.westerndoctorservice.ZXing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CaptureActivityHandlerTest {
	/**
	 * Set by handleDecode and read by the polling loop and the assertion; it stays null until a
	 * decode succeeds.
	 */
	private Result result;

	@Test
	public void aPreviewFrameWithAQrCodeReachesHandleDecode() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraManager.init(activity.getApplication());
		CameraManager.get().openDriver(new SurfaceView(activity).getHolder());
		Camera.Size size = CameraManager.get().camera.getParameters().getPreviewSize();

		// NV21: a white Y plane with the code in its middle, then the chroma half.
		int w = size.width, h = size.height;
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes, so a 640x480
		// preview, for example, needs 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// 128 is neutral chroma for the whole buffer; the second fill then overwrites only the
		// luma plane with a light grey so the dark modules stand out.
		java.util.Arrays.fill(frame, (byte) 128);
		java.util.Arrays.fill(frame, 0, w * h, (byte) 230);
		// Three quarters of the shorter side leaves a margin round the code: for 640x480 the side
		// is 360, and the offsets (h - side) / 2 and (w - side) / 2 centre it at row 60, column
		// 140.
		int side = Math.min(w, h) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode("SN-20170405-0042", BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = 20;
				}
			}
		}

		CaptureActivityHandler handler = new CaptureActivityHandler(activity, new CaptureListener() {
			@Override
			public void handleDecode(Result rawResult, Bitmap barcode) {
				result = rawResult;
			}

			@Override
			public Handler getHandler() {
				return null;
			}

			@Override
			public void drawViewfinder() {
			}

			@Override
			public ViewfinderView getViewfinderView() {
				return null;
			}
		}, null, "UTF8");
		shadowOf(CameraManager.get().camera).invokePreviewCallback(frame);
		// Up to 200 rounds of 25 ms, about five seconds, each idling the main looper so messages
		// posted back from the decoding are delivered.
		for (int i = 0; i < 200 && result == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Stopping the handler and closing the driver come before the assertion, so they run even
		// when no decode arrived; a null result then fails with an exception rather than a
		// mismatch.
		handler.quitSynchronously();
		CameraManager.get().closeDriver();
		assertEquals("SN-20170405-0042", result.getText());
	}
}
