/*
 * Stores string values in the SharedPreferences it is given; commit writes each value before
 * setValue returns, so a read straight after sees it.
 */
package com.landavia.westerndoctorservice.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes values into the preferences it is given (e.g. "config"), so that a later read of those
 * preferences sees them.
 */
public class SharePrefenceUtil {
	private SharedPreferences sp;

	public SharePrefenceUtil(Context context, SharedPreferences sp) {
		this.sp = sp;
	}

	public void setValue(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
