/*
 * Static string get, set and clear helpers over a named SharedPreferences file opened in private
 * mode. Each set and clear commits immediately, and getValue returns an empty string for a missing
 * key.
 */
package com.landavia.lib.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfoUtils {

	private static String TAG = UserInfoUtils.class.getSimpleName();

	public static void setValue(Context context, String fileName, String Key,
			String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(Key, value);
		// commit writes synchronously, so the next getValue on the same file sees this value.
		editor.commit();
	}

	public static String getValue(Context context, String fileName, String Key) {
		return context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE).getString(Key, "");
	}

	public static void clearInfo(Context context, String fileName) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
}
