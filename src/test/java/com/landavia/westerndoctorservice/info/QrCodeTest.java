package com.landavia.westerndoctorservice.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.login.LoginActivityTest;
import com.landavia.westerndoctorservice.login.RegisterActivityTest;
import com.landavia.westerndoctorservice.main.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The QR code job: the server's image on both screens, saving and sharing it, the "not opened" case. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest extends ServerTest {

	/** The text of the QR code the view shows. */
	private static String decode(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	private static MainActivity main(String phone, String password) throws Exception {
		return LoginActivityTest.main(LoginActivityTest.typeAndLogin(phone, password));
	}

	@Test
	public void scanScreenShowsTheServersCode() throws Exception {
		MainActivity main = main(DOCTOR_PHONE, DOCTOR_PASSWORD);
		main.resideMenu.findViewById(R.id.scan_code_main).performClick();
		ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		final ImageView image = (ImageView) scan.findViewById(R.id.scan_img);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(decode(image).endsWith("/doctor/1001"));
		assertEquals(View.GONE, scan.findViewById(R.id.show_code_text).getVisibility());
	}

	@Test
	public void doctorWithoutCodeIsTold() throws Exception {
		MainActivity main = main("13800000002", "654321");
		main.resideMenu.findViewById(R.id.scan_code_main).performClick();
		final ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitUntil(() -> scan.findViewById(R.id.show_code_text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, scan.findViewById(R.id.scan_img).getVisibility());
	}

	@Test
	public void codeScreenSavesAndShares() throws Exception {
		MainActivity main = main(DOCTOR_PHONE, DOCTOR_PASSWORD);
		main.resideMenu.findViewById(R.id.hpersonal_data_button).performClick();
		UpdateInfoInfoActivity info = Robolectric.buildActivity(UpdateInfoInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		info.findViewById(R.id.code_layout_info).performClick();
		CodeActivity code = Robolectric.buildActivity(CodeActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		final ImageView image = (ImageView) code.findViewById(R.id.code_img);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(decode(image).endsWith("/doctor/1001"));

		File album = new File(Environment.getExternalStorageDirectory(), "sununionagency");
		RegisterActivityTest.pick(code, R.id.code_img, "保存到手机");
		assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());
		File[] saved = album.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		// Sharing to QQ saves the picture for the share first; WeChat is handed the picture itself.
		RegisterActivityTest.pick(code, R.id.code_img, "分享到QQ");
		waitUntil(() -> album.listFiles().length == 2);
		RegisterActivityTest.pick(code, R.id.code_img, "分享到微信");
		settle();
		assertNotNull(code.getWindow());
	}
}
