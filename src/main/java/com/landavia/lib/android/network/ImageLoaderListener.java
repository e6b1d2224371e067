/*
 * Callback getBitmapFromNetwork uses to deliver a loaded image with its url.
 */
package com.landavia.lib.android.network;

import android.graphics.Bitmap;

/**
 * Called on the main thread with a decoded, non-null bitmap.
 */
public interface ImageLoaderListener {

	void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl);
}
