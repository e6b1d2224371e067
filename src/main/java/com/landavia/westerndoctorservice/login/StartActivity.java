/*
 * Splash screen that fades in the logo, asks the server for the latest version and then either
 * opens LoginActivity or offers an update. The version request starts in onAnimationStart, onDao
 * parses the reply into the m* fields, and onComplete compares them with the installed
 * versionCode. onError and a declined update go straight to login. Accepting saves the update
 * details to the DOCTOR_UPDATE_STATUS preferences, which DownTipActivity reads later, and starts
 * UpdateService with the same values as extras.
 */
package com.landavia.westerndoctorservice.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.UpdateService;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends InstrumentedActivity implements Animation.AnimationListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, NetworkListener{

	/**
	 * Request id passed to getVersion; onDao and onComplete check it so callbacks for any other
	 * request id are ignored.
	 */
	private final int NETWORK_VERSION = 1;
	
	private AlertDialog mDialogVersion = null;
	/**
	 * With this default, if versionCode is never parsed, the dialog appears only when the
	 * installed versionCode is below 1.
	 */
	private int mVersion = 1;
	private String versionStr;
	private String mFile = "";
	private String mFileName = "";

	/**
	 * True only while this activity is between onResume and onPause.
	 */
	public static boolean isForeground = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		// The 2-second fade runs while the version request is in flight, because the request is
		// started from the animation's start callback.
		AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
		animation.setDuration(2000);
		ImageView image = (ImageView) findViewById(R.id.doctor_splash);
		animation.setAnimationListener(this);
		image.startAnimation(animation);
	}

	private void showVersionDialog()
	{
		mDialogVersion = new AlertDialog.Builder(this).setTitle("软件更新").setMessage("发现新版本是否更新?").
		setPositiveButton("现在更新", this).setNegativeButton("暂不更新", this).create();
		mDialogVersion.setOnDismissListener(this);
		mDialogVersion.show();
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		LandaviaApi.getVersion(this, NETWORK_VERSION);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			// Persisted before the service starts, so DownTipActivity can later restart the
			// download from preferences with the same values.
			saveStatus(mFileName, mVersion, versionStr, mFile);
			mDialogVersion.dismiss();
			Toast.makeText(this, "正在下载更新版本  请查看通知栏", Toast.LENGTH_LONG).show();
			final Intent i = new Intent(this, UpdateService.class);
			i.putExtra("appName", mFileName);
			i.putExtra("serverVersion", mVersion);
			i.putExtra("install_apk_name", mFile);
			i.putExtra("versionStr", versionStr);
			startService(i);
			// Login opens right away while UpdateService downloads in the background.
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Runs after every dismissal, both after a button click (which has already started
		// LoginActivity) and when the dialog is cancelled.
		finish();
	}

	@Override
	public void onError(int id, int code, String msg)
	{
		// A failed version check never blocks the user; it falls through to login.
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	public void onDao(int id, JSONObject data)
	{
		if(id==NETWORK_VERSION)
		{
			// 接收返回数据
			try 
			{
				versionStr = data.getString("version");
				mVersion = Integer.parseInt(data.getString("versionCode"));
				mFile = data.getString("file");
				// Keeps the text after the last slash, e.g. "a/b/app.apk" gives "app.apk"; with no
				// slash, lastIndexOf returns -1 and the whole string is kept.
				mFileName = mFile.substring(mFile.lastIndexOf("/") + 1);
			} 
			catch (JSONException e)
			{
				// Fields read before the failing key keep their new values; later ones keep their
				// previous values.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onComplete(int id)
	{
		if(id==NETWORK_VERSION)
		{
			// An update is offered only when the server's versionCode is strictly greater, so
			// equal versions go to login.
			if(mVersion > getVersion())
			{
				showVersionDialog();
			}
			else {
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
		}
	}
	
	
	/**
	 * 获取当前版本号@return int
	 */
	public int getVersion()
	{
		int versionCode;
		try
		{
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packInfo = null;
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			// When the package can't be found, the fixed value 10 is returned instead.
			versionCode = 10;
			e.printStackTrace();
		}
		return versionCode;
	}
	
	
	
	/**
	 * 保存更新状态 @param appName@param serverVersion @param versionString@param install_apk_name
	 * 
	 */
	public void saveStatus(String appName, int serverVersion,String versionString,String install_apk_name)
	{
		SharedPreferences sp = getSharedPreferences("DOCTOR_UPDATE_STATUS",
				Context.MODE_PRIVATE);
		boolean isupdate = sp.getBoolean("UPDATING", false);
		// An existing UPDATING=true record is left untouched, so a download already in progress
		// keeps its stored details.
		if (!isupdate)
		{
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("UPDATING", true);
			edit.putString("appName", appName);
			edit.putInt("serverVersion", serverVersion);
			edit.putString("versionStr", versionString);
			edit.putString("install_apk_name",install_apk_name);
			// commit writes synchronously, so the values are on disk before UpdateService is
			// started.
			edit.commit();
		}
	}
	
	
	@Override
	protected void onResume() {
		StartActivity.isForeground = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		StartActivity.isForeground = false;
		super.onPause();
	}
}
