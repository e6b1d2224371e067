/*
 * Holds the application object for the whole process and the helpers that screens share through
 * it. onCreate stores the instance for getInstance and creates the LocationService once; before
 * that, getInstance returns null. The other methods keep no state: they show toasts and build
 * dialogs on the calling Activity, check input with regexes, return fixed cache folder names, read
 * and write single strings in the SharedPreferences file "landavia", and set the JPush alias from
 * User's id.
 */
package com.landavia.westerndoctorservice.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.landavia.westerndoctorservice.BaiduService.LocationService;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.User;

import java.util.regex.Matcher;

/**
 * The application: shared helpers for starting and finishing screens, error and dialog handling,
 * input checks, cache folder names, a small persistent key/value store and the push alias.
 */
public class LandaviaApplication extends Application {

	/**
	 * Set in onCreate, so it is null until the framework has created the application.
	 */
	private static LandaviaApplication instance;

	private static final String PREFERENCES = "landavia";

	/** Set when a profile field was edited, so the profile screen reloads. */
	public boolean isChange = false;

	/** Set when an article was written, so the article list refreshes. */
	public static boolean isWrite = false;

	/**
	 * Built once per process with the application context, so it outlives every screen.
	 */
	public LocationService locationService;

	public static LandaviaApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		locationService = new LocationService(getApplicationContext());
	}

	public void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}

	public void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void finishActivity(Activity activity) {
		activity.finish();
	}

	/**
	 * Shows the server's message, or a network message when there is none.
	 */
	public void handlerError(Activity activity, int code, String msg) {
		// When there is no screen to show it on, the message is dropped without a toast.
		if (activity == null) {
			return;
		}
		// Both null and "" count as empty, so msg "" shows the network message and msg "密码错误" is
		// shown as is.
		Toast.makeText(activity, TextUtils.isEmpty(msg) ? "网络连接失败，请稍后再试" : msg, Toast.LENGTH_SHORT).show();
	}

	public Dialog createWaitDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("请稍候...");
		dialog.setIndeterminate(true);
		// Cancelable, so the back key dismisses the dialog even while the work it waits for still
		// runs.
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Builds a confirm/cancel dialog with no title; the listeners are attached as given, so each
	 * one must dismiss the dialog itself if it should close.
	 */
	public Dialog createDefaultDialog(Activity activity, View.OnClickListener confirm, View.OnClickListener cancel) {
		Dialog dialog = new Dialog(activity, R.style.dialog_no_title);
		dialog.setContentView(R.layout.true_or_false_dialog);
		dialog.findViewById(R.id.confirm).setOnClickListener(confirm);
		dialog.findViewById(R.id.cancel).setOnClickListener(cancel);
		return dialog;
	}

	public boolean isMobile(String mobiles) {
		// True only for exactly 11 digits starting with 1. For example "13800000000" passes, while
		// "1380000000" (10 digits) and "+8613800000000" fail; null gives false.
		return mobiles != null && mobiles.matches("^(1)\\d{10}$");
	}

	public boolean isNumeric(String str) {
		// One or more digits and nothing else, so "" and "-1" fail and "007" passes.
		return str != null && str.matches("\\d+");
	}

	public boolean isDecimal(String str) {
		// Digits with an optional fraction part: "12" and "12.5" pass, while ".5", "12." and "-1"
		// fail.
		return str != null && str.matches("\\d+(\\.\\d+)?");
	}

	/**
	 * The first web address in the text, or "" when there is none.
	 */
	public static String isURL(String str) {
		if (str == null) {
			return "";
		}
		Matcher matcher = Patterns.WEB_URL.matcher(str);
		// find scans for the first match anywhere in the text, so with two addresses the first is
		// returned; text with none gives "" rather than null.
		return matcher.find() ? matcher.group() : "";
	}

	/**
	 * Fixed relative folder names under user/images, one for each kind of image.
	 */
	public String saveUserImg() {
		return "user/images/head";
	}

	public String saveUserCode() {
		return "user/images/code";
	}

	public String saveSmallImg() {
		return "user/images/small";
	}

	public String saveBigImg() {
		return "user/images/big";
	}

	public String getValue(String key) {
		// Returns null when the key was never stored, so callers must check before use.
		return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
	}

	public void setValue(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes the file before it returns, so the value is on disk once setValue comes
		// back.
		editor.commit();
	}

	/** Registers the doctor's id as the push alias. */
	public void setAliasAndTags() {
		// Reads the id at the moment of the call, so if the user changes, this must be called
		// again.
		JPushInterface.setAliasAndTags(this, User.getInstance().getId(), null);
	}

	/** Clears the push alias, so a logged-out doctor gets no more pushes. */
	public void setNullAliasAndTags() {
		JPushInterface.setAliasAndTags(this, "", null);
	}
}
