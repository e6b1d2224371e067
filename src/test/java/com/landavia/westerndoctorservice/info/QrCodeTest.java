/*
 * Checks the QR code screens against the server: the scan screen opened from the side menu and the
 * code screen reached from the profile both show a code whose decoded text ends with the doctor's
 * path. The code screen's list then saves or shares the picture into an album folder under
 * external storage. Native graphics mode is used so the bitmaps hold real pixels that ZXing can
 * decode. Each test logs in through LoginActivityTest first, and builds each started activity by
 * hand from the intent its click queued.
 */
package com.landavia.westerndoctorservice.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.landavia.westerndoctorservice.*;
import com.landavia.westerndoctorservice.login.*;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.model.User;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The QR code job. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest extends ServerTest {

	/**
	 * Copies the ImageView's bitmap into an ARGB int array and decodes it with ZXing's
	 * QRCodeReader; it throws the reader's exception if no code is found.
	 */
	private static String decode(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// read as the plain, upright code it is: the general search misreads a few of the codes
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
				java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/**
	 * Builds a fresh scan screen on every call, so a second call reads the server's state at that
	 * moment.
	 */
	private static ScanCodeActivity scan(MainActivity main) {
		main.resideMenu.findViewById(R.id.scan_code_main).performClick();
		return Robolectric.buildActivity(ScanCodeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The code shows; once the server has it closed, the screen says it is not opened. */
	@Test
	public void scanScreenShowsTheServersCode() throws Exception {
		MainActivity main = LoginActivityTest.main(LoginActivityTest.typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD));
		final ImageView image = (ImageView) scan(main).findViewById(R.id.scan_img);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		// Only the suffix is fixed by the test; the text before the doctor path is not checked.
		assertTrue(decode(image).endsWith("/doctor/1001"));
		// Setting qrcode to "0" in the stored record makes the next scan screen show its text view
		// and hide the image.
		server.store.find("doctors", "id", "1001").addProperty("qrcode", "0");
		final ScanCodeActivity closed = scan(main);
		waitUntil(() -> closed.findViewById(R.id.show_code_text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, closed.findViewById(R.id.scan_img).getVisibility());
	}

	@Test
	public void codeScreenSavesAndShares() throws Exception {
		MainActivity main = LoginActivityTest.main(LoginActivityTest.typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD));
		main.resideMenu.findViewById(R.id.hpersonal_data_button).performClick();
		UpdateInfoInfoActivity info = Robolectric.buildActivity(UpdateInfoInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		info.findViewById(R.id.code_layout_info).performClick();
		CodeActivity code = Robolectric.buildActivity(CodeActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		final ImageView image = (ImageView) code.findViewById(R.id.code_img);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(decode(image).endsWith("/doctor/1001"));

		// Folder the save writes into; one save makes one file, and the share below adds a second.
		File album = new File(Environment.getExternalStorageDirectory(), "sununionagency");
		RegisterActivityTest.pick(code, R.id.code_img, "保存到手机");
		assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());
		// Indexing the first entry assumes the folder was empty before this save.
		assertTrue(album.listFiles()[0].length() > 0);
		// QQ's share saves the picture first
		RegisterActivityTest.pick(code, R.id.code_img, "分享到QQ");
		// Polls rather than asserting at once, so a save that completes after the click still
		// counts.
		waitUntil(() -> album.listFiles().length == 2);
		RegisterActivityTest.pick(code, R.id.code_img, "分享到微信");
		settle();
	}

	/** A code the server has no image for offers nothing; a save that cannot be written says so. */
	@Test
	public void aMissingCodeOffersNothingAndAFailedSaveSaysSo() throws Exception {
		MainActivity main = LoginActivityTest.main(LoginActivityTest.typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD));
		main.resideMenu.findViewById(R.id.hpersonal_data_button).performClick();
		// The id is changed to 1999 only while the profile screen is built, so its code request
		// names a doctor with no image; the real id is restored right after so later requests use
		// 1001.
		String id = User.getInstance().getId();
		User.getInstance().setId("1999");
		UpdateInfoInfoActivity info = Robolectric.buildActivity(UpdateInfoInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		User.getInstance().setId(id);
		settle();
		// Clicking an image that has no code must open no dialog, so the latest dialog stays the
		// same object as before.
		Dialog before = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.code_img).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());

		info.findViewById(R.id.code_layout_info).performClick();
		CodeActivity code = Robolectric.buildActivity(CodeActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		final ImageView image = (ImageView) code.findViewById(R.id.code_img);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		// A plain file created where the album folder goes stops the folder from being made, so
		// the save fails with its failure toast.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "sununionagency").createNewFile());
		RegisterActivityTest.pick(code, R.id.code_img, "保存到手机");
		assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
	}
}
