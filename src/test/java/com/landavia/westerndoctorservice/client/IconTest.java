/*
 * Feeds Icon's result handler a picked picture and checks that the listener receives the decoded
 * bitmap and the path of a file saved from it. A real 40×30 PNG is first written to the cache
 * directory so that the data URI points at a decodable file. The test runs on plain Robolectric
 * with no test server.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class IconTest {

	@Test
	public void aPickedPictureComesBackAsABitmapAndItsFile() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File picked = new File(activity.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// The listener appends the bitmap and then the path, so indexes 0 and 1 hold one call's
		// values.
		final List<Object> got = new ArrayList<Object>();
		Icon icon = new Icon(activity);
		icon.setListener(new Icon.onLoadLocalImageListener() {
			@Override
			public void updateBitmap(Bitmap bitmap, String filePath) {
				got.add(bitmap);
				got.add(filePath);
			}
		});
		// With null data the handler returns without calling the listener.
		icon.result(65280, null); // cancelled: nothing
		assertTrue(got.isEmpty());
		// No cropper answers here, so the picture comes back as it is.
		icon.result(65280, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(40, ((Bitmap) got.get(0)).getWidth());
		File saved = new File((String) got.get(1));
		// A non-empty file that decodes shows that a picture was saved, not just a path returned.
		assertTrue(saved.length() > 0);
		assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
	}
}
