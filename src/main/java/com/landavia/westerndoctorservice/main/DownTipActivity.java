/*
 * Screen that shows and controls an app-update download run by UpdateService. On creation it
 * restarts the service from the DOCTOR_UPDATE_STATUS preferences that StartActivity wrote, then
 * registers itself in UpdateService.downTipActivity so the service can report progress through
 * updateUI. The static isDownload, dlProgress, versionStr, downLoadUrl and filePath are shared
 * with the service and survive re-creation of this screen. The buttons pause or resume the
 * download, or cancel it and stop the service.
 */
package com.landavia.westerndoctorservice.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.downloader.Downloader;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

public class DownTipActivity extends SwipeBackActivity{
	
	/**
	 * Decides the button label in onCreate and whether a click pauses or resumes; it is cleared
	 * when progress reaches the maximum.
	 */
	public static boolean isDownload=true;//判断是否在继续下载	
	private ProgressBar progressBar;
	/**
	 * Last reported percentage, from 0 to 100 given setMax(100); onResume puts it back on the bar.
	 */
	public static int dlProgress;//下载进度，进行UI设置
	private RelativeLayout downClose;
	private TextView versionText,downBegin,downCancel;
	public static String versionStr;
	private String appName;
	public static String downLoadUrl;
	public static String filePath;
	private int serverVersion;
	private String versionString;
	private String install_apk_name;
	private static String TAG = "DownTipActivity";
	private Downloader downloader;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downtip);
		
		// Runs before the views are found; it only restarts the service and reads preferences, so
		// it does not touch them.
		continueUpdate();
		// 设置activity与update_service之间的关联
		UpdateService.downTipActivity = this;
		downClose = (RelativeLayout) findViewById(R.id.down_close);
		downClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressBar =(ProgressBar) findViewById(R.id.down_progressbar);
		progressBar.setMax(100);
		versionText =(TextView) findViewById(R.id.verison_text);
		
		downBegin=(TextView) findViewById(R.id.down_begin);
		
		
		if(isDownload){
			downBegin.setText("暂停");
			
		}else{
			downBegin.setText("下载");
			
		}
		
		
		downCancel=(TextView) findViewById(R.id.down_cancel);
		
		
		downBegin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pause and resume call into the service only when it has a downloader, but the
				// label and flag change either way.
				if(isDownload){
					if(UpdateService.downloader!=null){
						UpdateService.downloadPuse();
					}
					isDownload=false;
					downBegin.setText("下载");
				}else{
					isDownload=true;
					if(UpdateService.downloader!=null){
						UpdateService.downloadStart();
					}
					downBegin.setText("暂停");
				}
			}
		});
		downCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(DownTipActivity.this)
				.setTitle("提示")
				.setMessage("确定要取消下载吗？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// 取消下载更新
						UpdateService.cancelDownload(downLoadUrl, filePath);
						
						Intent intent = new Intent();
						intent.setClass(DownTipActivity.this, UpdateService.class);
						stopService(intent);
						finish();
					}
				})
				.setNegativeButton("否", null)
				.show();
			}
			
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Restores the bar and label from the statics, because progress may have arrived while
		// this screen was not visible.
		progressBar.setProgress(dlProgress);
		versionText.setText("Ver: "+versionStr);
	}
	
	/**更新进度条
	 * @param progress
	 * @param versionStr
	 */
	public void updateUI(int progress,String versionStr){
			// Progress is handed to mHandler instead of touching views directly, so the view
			// updates run on the handler's thread.
			Message message = new Message();
			message.what = 0;
			message.obj = versionStr;
			message.arg1 = progress;
			mHandler.sendMessage(message);
	}
	

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:// 处理相关UI
				
				versionStr = (String) msg.obj;
				versionText.setText("Ver: "+versionStr);
				int progress = msg.arg1;
				dlProgress = progress;
				if (progressBar != null)
				{
					progressBar.setProgress(progress);
					// Hitting the maximum marks the download as no longer running, so a re-created
					// screen labels the button "下载".
					if (progressBar.getProgress() == progressBar.getMax()) {
						isDownload = false;
					}
				}
				break;

			default:
				break;
			}
		};
	};
	
	
	/**
	 * 继续更新
	 */
	public void continueUpdate()
	{
		// The service is restarted only while StartActivity's UPDATING flag is true.
		if (getUpdateStatus(this))
		{
			getUpdateInFo(this);
			Intent serviceIntent = new Intent(this, UpdateService.class);
			serviceIntent.putExtra("appName", appName);
			serviceIntent.putExtra("serverVersion", serverVersion);
			serviceIntent.putExtra("versionStr", versionString);
			serviceIntent.putExtra("install_apk_name", install_apk_name);
			serviceIntent.setAction("updateService");
			startService(serviceIntent);
		}

	}
	
	
	/**
	 * @param context
	 *            获取更新状态
	 * @return Boolean
	 */
	private boolean getUpdateStatus(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("DOCTOR_UPDATE_STATUS",
				Context.MODE_PRIVATE);
		return sp.getBoolean("UPDATING", false);
	}
	
	
	/**
	 * 获取更新相关信息
	 */
	private void getUpdateInFo(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("DOCTOR_UPDATE_STATUS",
				Context.MODE_PRIVATE);
		appName = sp.getString("appName", "");
		// A missing serverVersion falls back to 100, and missing strings fall back to "".
		serverVersion = sp.getInt("serverVersion", 100);
		versionString= sp.getString("versionStr", "");
		install_apk_name=sp.getString("install_apk_name", "");
	}
	
	@Override
	protected void onDestroy() {

		// 页面退出的时候，重新将activity删关联去掉
		UpdateService.downTipActivity = null;
		super.onDestroy();
	}
	
}
