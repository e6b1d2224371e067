/*
 * Static helpers for bitmaps: a scaled-down decode from a file, a rounded-corner copy, and a
 * null-tolerant recycle.
 */
package com.landavia.lib.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {
	/**
	 * Together with SMALL_HEIGHT, sets the size the sample-size loop stops at.
	 */
	private static final int SMALL_WIDTH = 480;
	private static final int SMALL_HEIGHT = 800;

	/**
	 * Decodes the file scaled down by a power of two to about 480x800 at most.
	 * 
	 * @return null when path is null or not an image
	 */
	public static Bitmap getSmallBitmap(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight and does not allocate pixels, so
		// sampleSize can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while halving once more would still leave the width at least 480 or the height
		// at least 800. For a 3000x4000 photo, sampleSize 2 passes (1500, 2000) and 4 passes (750,
		// 1000), but 8 would give (375, 500), so it stops at 4 and the decode is 750x1000.
		while (options.outWidth / (sampleSize * 2) >= SMALL_WIDTH
				|| options.outHeight / (sampleSize * 2) >= SMALL_HEIGHT) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		// Must be reset, or the second decode would again return only bounds and no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A new bitmap with the corners rounded by radius pixels (0 keeps them square, a radius of half
	 * the size or more gives a round image). The source is left as it is.
	 * 
	 * @return null when bitmap is null or recycled
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
		if (bitmap == null || bitmap.isRecycled())
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Caps the radius at half the shorter side. A 100x60 bitmap with radius 50 gets r = 30,
		// which makes the short ends fully round.
		float r = Math.min(radius, Math.min(width, height) / 2f);
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		// Starts from fully transparent pixels, so everything outside the rounded shape stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), r, r, paint);
		// With SRC_IN, the source pixels are kept only where the rounded rectangle was painted,
		// which cuts the corners off.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Recycles the bitmap; null or recycled ones are left alone.
	 */
	public static void clearBitmap(Bitmap bitmap) {
		// Checking isRecycled first keeps a second call from touching an already recycled bitmap.
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
}
