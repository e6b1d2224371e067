/*
 * Wraps one SharedPreferences file and a single editor created in the constructor. add and remove
 * only buffer changes until commit is called, clear commits at once, and read returns an empty
 * string for an absent key.
 */
package com.landavia.lib.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @brief 本地存数据类
 */
public class DataSaveToXml{
	public static final String PREFERENCES_NAME = "com_landavia_mobile_doctor";
	private SharedPreferences prefer;
	private SharedPreferences.Editor editor;

	public DataSaveToXml(Context context) {
		prefer = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		editor = prefer.edit();
	}
	
	public DataSaveToXml(Context context, String key) {
		prefer = context.getSharedPreferences(key, Context.MODE_APPEND);
		editor = prefer.edit();
	}

	public void add(String key, String value) {
		editor.putString(key, value);
	}
	
	/**
	 * Ints are stored as decimal strings, e.g. 15 becomes "15".
	 */
	public void add(String key, int value) {
		add(key, ""+value);
	}
	
	public void remove(String key) {
		editor.remove(key);
	}

	public void commit() {
		editor.commit();
	}

	public void clear() {
		editor.clear();
		editor.commit();
	}

	public String read(String key) {
		return prefer.getString(key, "");
	}
}
