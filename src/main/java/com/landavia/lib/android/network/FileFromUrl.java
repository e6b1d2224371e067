/*
 * Builds cache paths for NetworkHttp's loaders: a per-type folder under external storage or the
 * app cache, created on demand, with a file named either plainly or by the MD5 of its name.
 * isInFilePaths checks a caller-kept map of known paths.
 */
package com.landavia.lib.android.network;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Where the loaders of {@link NetworkHttp} keep their files:
 * &lt;external storage or cache dir&gt;/landavia/cache/&lt;type&gt;/&lt;name&gt;.
 */
public class FileFromUrl {
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_AUDIO = 3;

	private static final String CACHE_PATH = "/landavia/cache/";
	/**
	 * Indexed by the TYPE_ constants; index 0 serves every type outside 1 to 3.
	 */
	private static final String[] TYPE_DIRS = { "other", "image", "file", "audio" };

	/**
	 * The folder of one type, made when missing.
	 */
	public static String getdirectoryCachePath(Context context, int type) {
		File base;
		// External storage is used when mounted, otherwise the app's cache directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory() != null) {
			base = Environment.getExternalStorageDirectory();
		} else {
			base = context.getCacheDir();
		}
		// Example: type 3 gives "audio"; type 0 or 7 gives "other".
		String dir = (type > 0 && type < TYPE_DIRS.length) ? TYPE_DIRS[type] : TYPE_DIRS[0];
		File file = new File(base.getAbsolutePath() + CACHE_PATH + dir);
		if (!file.exists())
			file.mkdirs();
		return file.getAbsolutePath();
	}

	/**
	 * The path a file of this name is saved at (flag true of {@link NetworkHttp#getFileFromNetwork}).
	 */
	public static String getFileCachepath(Context context, String fileName, int type) {
		return getdirectoryCachePath(context, type) + "/" + fileName;
	}

	/**
	 * The path a file of this name is saved at under the MD5 of the name (flag false).
	 */
	public static String getFileMD5Cachepath(Context context, String fileName, int type) {
		return getdirectoryCachePath(context, type) + "/" + md5(fileName);
	}

	/**
	 * @return whether the path is already known to the map, loaded or loading
	 */
	public static boolean isInFilePaths(String path, HashMap<String, Boolean> paths) {
		// A null map counts as holding nothing.
		return paths != null && paths.containsKey(path);
	}

	static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// String.valueOf turns a null name into "null", so null still hashes.
			byte[] bytes = digest.digest(String.valueOf(text).getBytes("UTF-8"));
			// BigInteger drops leading zeros, and %032x pads the result back to 32 hex digits.
			return String.format("%032x", new BigInteger(1, bytes));
		} catch (NoSuchAlgorithmException e) {
			// The Java platform must support MD5 and UTF-8, so these are not expected to happen.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
