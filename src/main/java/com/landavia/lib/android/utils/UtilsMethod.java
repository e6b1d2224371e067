/*
 * Static helpers for the UI and device: server timestamps turned into date text and "time ago"
 * text, unit conversion to pixels, hiding the soft keyboard on touch, and external storage state
 * and free space.
 */
package com.landavia.lib.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsMethod {
	/**
	 * The default pattern, used by the one-argument TimeStamp2Date.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * @param timeStamp seconds since 1970, as the server sends them
	 * @return e.g. "2015-03-08 14:05"; a text that is not a number comes back as it is, null as ""
	 */
	public static String TimeStamp2Date(String timeStamp) {
		return TimeStamp2Date(timeStamp, DEFAULT_DATE_FORMAT);
	}

	public static String TimeStamp2Date(String timeStamp, String format) {
		if (timeStamp == null)
			return "";
		long seconds;
		try {
			// Trimming lets " 1425823500 " parse. A non-number such as "abc" is returned as it was
			// given.
			seconds = Long.parseLong(timeStamp.trim());
		} catch (NumberFormatException e) {
			return timeStamp;
		}
		// Seconds are multiplied by 1000 because Date takes milliseconds. A new formatter is made
		// on each call, so no SimpleDateFormat is shared between threads.
		return new SimpleDateFormat(format, Locale.CHINA).format(new Date(seconds * 1000));
	}

	/**
	 * How long ago a time was, for a caller that appends "前": "30秒", "5分钟", "3小时", "2天", "4个月",
	 * "1年".
	 * 
	 * @param timeStamp seconds since 1970
	 */
	public static String getShortTime(int timeStamp) {
		// A time in the future is clamped to 0 and gives "0秒".
		long span = Math.max(0, System.currentTimeMillis() / 1000 - timeStamp);
		if (span < 60)
			return span + "秒";
		if (span < 60 * 60)
			return span / 60 + "分钟";
		if (span < 24 * 60 * 60)
			return span / (60 * 60) + "小时";
		// Months are 30-day blocks and years are 365 days. 45 days gives "1个月", 400 days gives
		// "1年", and 7200 seconds gives "2小时".
		long days = span / (24 * 60 * 60);
		if (days < 30)
			return days + "天";
		if (days < 365)
			return days / 30 + "个月";
		return days / 365 + "年";
	}

	/**
	 * @param unit a TypedValue.COMPLEX_UNIT_* constant
	 * @return size in pixels
	 */
	public static float getRawSize(Context context, int unit, float size) {
		// For example, 16 in COMPLEX_UNIT_DIP on a screen of density 2 comes to 32 pixels.
		return TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
	}

	/**
	 * Makes a touch on any view of the tree outside an EditText hide the soft keyboard.
	 */
	public static void setupUI(View view, final Activity activity) {
		if (view == null)
			return;
		// An EditText gets no listener, so touching a field to type in it does not close the
		// keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					// Returning false leaves the touch unconsumed, so the view's own click and
					// scroll handling still runs.
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Recurses into every child so the whole tree is covered. Views added later get no
			// listener unless setupUI is called on them.
			for (int i = 0; i < group.getChildCount(); i++)
				setupUI(group.getChildAt(i), activity);
		}
	}

	private static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from.
		if (focus == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the external storage path, ending with "/"
	 */
	public static String getSDCardPath() {
		// The path has a trailing "/" so a file name can be appended straight on.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/**
	 * @return free bytes on the external storage, 0 when it is not there
	 */
	public static long freeSpaceOnSD() {
		// Without mounted external storage the answer is 0, so callers comparing it with a needed
		// size treat it as full.
		if (!isSDCardAvailable())
			return 0;
		return new File(getSDCardPath()).getUsableSpace();
	}
}
