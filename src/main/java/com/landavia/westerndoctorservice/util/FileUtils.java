/*
 * Writes a cropped bitmap handed back in an Intent to a new temp JPEG and returns its path, with
 * an empty string as the only failure value.
 */
package com.landavia.westerndoctorservice.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.content.Intent;

public class FileUtils {

	/**
	 * Saves the bitmap a crop returned in its "data" extra (crop with return-data) as a JPEG in
	 * the temporary folder, which on Android is the app's cache folder.
	 *
	 * @return the file's absolute path, or "" when there is no bitmap or it can't be written.
	 */
	public static String saveBitmapToLocal(Intent data) {
		Bitmap bitmap = data == null ? null : data.getParcelableExtra("data");
		if (bitmap == null) {
			return "";
		}
		FileOutputStream out = null;
		try {
			// Each call creates a new, uniquely named file, and nothing here deletes it.
			File file = File.createTempFile("crop_", ".jpg");
			out = new FileOutputStream(file);
			// Quality is 90 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// The stream is closed in finally even after the return in try, and a failure to close
			// is ignored because the path is already chosen.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
