/*
 * Callbacks a barcode capture screen provides: take a decoded result and its bitmap, supply a
 * Handler, and redraw and expose the viewfinder view.
 */
package com.landavia.westerndoctorservice.ZXing;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

public interface CaptureListener {
	public void handleDecode(Result rawResult, Bitmap barcode);
	public Handler getHandler();
	public void drawViewfinder();
	public ViewfinderView getViewfinderView();
}
