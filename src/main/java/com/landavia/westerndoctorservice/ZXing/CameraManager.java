/*
 * Owns the single back Camera used for scanning, created by init() and reached through get().
 * openDriver opens it, attaches it to the surface, picks continuous focus where supported, and
 * turns the display for the screen's rotation. After startPreview, each requestPreviewFrame hands
 * exactly one NV21 frame, with the preview size, to a Handler. closeDriver stops the preview and
 * releases the camera.
 */
package com.landavia.westerndoctorservice.ZXing;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * 扫码用的后置摄像头：打开、预览，并按需把一帧预览画面（NV21）交给解码线程。
 * 竖屏时画面转90度显示，解码前也转回来（isRotated）。
 */
public final class CameraManager {
	/**
	 * Null until init() is called; get() returns it as it stands, so init must come before any
	 * get().
	 */
	private static CameraManager cameraManager;

	private final Context context;
	/**
	 * Null while the camera is closed. Every method checks it first.
	 */
	Camera camera;
	private boolean previewing;
	private boolean rotated;
	private int previewWidth;
	private int previewHeight;

	private CameraManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Opens the camera (once) and shows its preview on holder. IOException when there is no camera
	 * or it can't be used.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		// An already open camera is reused, so openDriver can be called again for a new surface
		// without reopening it.
		if (camera == null) {
			try {
				// Camera.open() opens the first back-facing camera and returns null when the
				// device has none, which the next check handles.
				camera = Camera.open();
			} catch (RuntimeException e) {
				throw new IOException("camera not available", e);
			}
			if (camera == null) {
				throw new IOException("no back camera");
			}
		}
		camera.setPreviewDisplay(holder);
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only when it is listed, since setParameters rejects unsupported
		// values.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		// The preview size is read after setParameters, so the stored size matches the frames that
		// requestPreviewFrame delivers.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		int orientation = getDisplayOrientation();
		camera.setDisplayOrientation(orientation);
		// A turn of 90 or 270 means frames are sideways relative to the screen, so the decoder
		// must rotate them.
		rotated = orientation % 180 != 0;
	}

	/** Back camera display orientation for the screen's rotation (the Camera documentation's rule). */
	private int getDisplayOrientation() {
		int sensor;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Reads the info of camera 0. If that fails, it falls back to guessing 90 for portrait
			// and 0 otherwise.
			Camera.getCameraInfo(0, info);
			sensor = info.orientation;
		} catch (RuntimeException e) {
			sensor = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
		}
		int degrees = 0;
		switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Example: a sensor at 90 on a screen in its natural rotation gives 90, so the preview is
		// turned; the same sensor with the screen at ROTATION_90 gives 0. Adding 360 keeps the
		// result from going negative.
		return (sensor - degrees + 360) % 360;
	}

	public void closeDriver() {
		if (camera != null) {
			// The preview is stopped before release so the previewing flag is reset for the next
			// open.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// The callback is cleared so that no pending frame is delivered after the preview
			// stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message what: arg1 width, arg2 height, obj the
	 * NV21 data. Nothing happens while there is no preview.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// A one-shot callback delivers a single frame. The next frame only comes when the
			// decode loop asks again, so decoding sets the pace.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera c) {
					// Width and height are the preview size saved in openDriver, unrotated. The
					// receiver must rotate the data itself when isRotated() is true.
					handler.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
				}
			});
		}
	}

	/** True when frames are shown turned by 90 degrees (portrait). */
	public boolean isRotated() {
		return rotated;
	}
}
