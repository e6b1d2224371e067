/*
 * Guides a photo from the camera or gallery through an optional square crop and delivers it with
 * the path of a JPEG file. openLocalImage starts either the camera, which writes to photoFile, or
 * the gallery picker. The host passes each result to result(), which sends it on to crop(). crop()
 * either starts a cropper that writes to cropFile or, when no cropper answers, decodes, saves and
 * delivers the picture directly. Pictures are decoded at no more than MAX_SIDE and saved as new
 * JPEG files in the cache folder. photoFile and cropFile must live until the matching result
 * arrives.
 */
package com.landavia.westerndoctorservice.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 选择本地图片: openLocalImage lets the user take a photo or pick one from the gallery, then crop
 * it where the phone has a cropper. The host forwards the results of request codes 65280 (gallery),
 * 65281 (camera) and 65282 (crop) to result(); at the end the listener gets the picture and the
 * path of its JPEG file. A cancelled step ends with no call.
 */
public class Icon {
	/**
	 * These codes are what the host must match when it forwards results to result().
	 */
	private static final int PICK_IMAGE = 0xFF00;
	private static final int TAKE_PHOTO = 0xFF01;
	private static final int CROP_IMAGE = 0xFF02;
	/** Longest side of the picture handed back. */
	private static final int MAX_SIDE = 800;

	public interface onLoadLocalImageListener {
		void updateBitmap(Bitmap bitmap, String filePath);
	}

	private Activity activity;
	private onLoadLocalImageListener listener;
	/**
	 * The file the camera writes to. An empty file after TAKE_PHOTO means no photo was taken.
	 */
	private File photoFile;
	/**
	 * Where the cropper is asked to write. It is set just before the crop starts, and result()
	 * reads it on CROP_IMAGE.
	 */
	private File cropFile;
	/**
	 * Added to every file name, so two files made in the same millisecond still get different
	 * names.
	 */
	private int fileCount;

	public Icon(Activity activity) {
		this.activity = activity;
	}

	public void setListener(onLoadLocalImageListener listener) {
		this.listener = listener;
	}

	public void openLocalImage() {
		new AlertDialog.Builder(activity).setTitle("选择图片")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							photoFile = newFile();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// With EXTRA_OUTPUT the camera writes the full photo to the file and
							// its result Intent carries no picture.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							activity.startActivityForResult(intent, TAKE_PHOTO);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intent.setType("image/*");
							activity.startActivityForResult(intent, PICK_IMAGE);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * @param data the result's Intent, null when the step was cancelled (the camera's result
	 *            carries none either way: its file tells)
	 */
	public void result(int requestCode, Intent data) {
		switch (requestCode) {
		case PICK_IMAGE:
			if (data != null && data.getData() != null) {
				crop(data.getData());
			}
			break;
		case TAKE_PHOTO:
			// A photo counts as taken only when the file has content, since a cancel can leave the
			// file empty or missing.
			if (photoFile != null && photoFile.length() > 0) {
				crop(Uri.fromFile(photoFile));
			}
			break;
		case CROP_IMAGE:
			// The crop file comes first. Its path is delivered as it is, and no copy is saved.
			if (cropFile != null && cropFile.length() > 0) {
				Bitmap cropped = decode(Uri.fromFile(cropFile));
				if (cropped != null) {
					deliver(cropped, cropFile.getAbsolutePath());
				}
			} else if (data != null && data.getParcelableExtra("data") != null) {
				Bitmap bitmap = data.getParcelableExtra("data");
				deliver(bitmap, save(bitmap));
			}
			break;
		}
	}

	/** Square crop where a cropper answers; otherwise the picture as it is. */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// resolveActivity is null when no app handles the crop action, and then the picture is
		// delivered uncropped.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			deliver(uri);
			return;
		}
		// The file is made before the crop starts, so result() can check whether the cropper wrote
		// to it.
		cropFile = newFile();
		intent.putExtra("crop", "true");
		// The crop is square, at a 1:1 aspect, with 400x400 output.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		// The cropper is asked for the file given in EXTRA_OUTPUT rather than a bitmap in the
		// result.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, CROP_IMAGE);
	}

	private void deliver(Uri uri) {
		Bitmap bitmap = decode(uri);
		if (bitmap != null) {
			deliver(bitmap, save(bitmap));
		}
	}

	private void deliver(Bitmap bitmap, String path) {
		// A failed save gives a null path, and then the listener is not called at all.
		if (listener != null && path != null) {
			listener.updateBitmap(bitmap, path);
		}
	}

	/** Decodes the picture at no more than MAX_SIDE on its longest side. */
	private Bitmap decode(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size. The stream is then closed and reopened, because
			// it is used up by then.
			options.inJustDecodeBounds = true;
			InputStream in = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			// Example: 3000x2000 gives sample 2 (1500 > 800), then 4 (750 ≤ 800), so the bitmap is
			// 750x500.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			// A fresh Options leaves inJustDecodeBounds false, so this pass returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = activity.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String save(Bitmap bitmap) {
		File file = newFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The picture is saved as JPEG at quality 90 into a new file, so every delivery
			// without a crop file gets its own path.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A new file in the app's cache folder on the external storage (where the camera can write). */
	private File newFile() {
		File dir = activity.getExternalCacheDir();
		// getExternalCacheDir is null when external storage is unavailable, and then the internal
		// cache is used instead.
		if (dir == null) {
			dir = activity.getCacheDir();
		}
		// Names look like "icon_<millis>_3.jpg".
		return new File(dir, "icon_" + System.currentTimeMillis() + "_" + (++fileCount) + ".jpg");
	}
}
