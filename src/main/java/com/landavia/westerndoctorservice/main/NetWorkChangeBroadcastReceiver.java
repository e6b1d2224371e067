/*
 * Reacts to connectivity broadcasts by resuming or stopping an app update through UpdateService.
 * When any network is connected and the DOCTOR_UPDATE_STATUS preferences mark an update as in
 * progress, it reloads the update details from those preferences and starts the service with them.
 * When no network is connected, it stops a download that is running.
 */
package com.landavia.westerndoctorservice.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "NetWorkChangeBroadcastReceiver";
	/**
	 * Filled by getUpdateInFo just before they are put into the service intent.
	 */
	private String appName;
	private int serverVersion;
	private String versionStr;
	private String install_apk_name;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager!=null){
			NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
			// Only the first connected network matters: the method returns there whether or not an
			// update was started.
			for(int i=0;i<networkInfos.length;i++){
				NetworkInfo.State state = networkInfos[i].getState();
				if(NetworkInfo.State.CONNECTED==state){
					if(getUpdateStatus(context)){
						getUpdateInFo(context);
						Intent serviceIntent = new Intent(context,UpdateService.class);
						serviceIntent.putExtra("appName", appName);
						serviceIntent.putExtra("serverVersion", serverVersion);
						serviceIntent.putExtra("versionStr", versionStr);
						serviceIntent.putExtra("install_apk_name", install_apk_name);
						serviceIntent.setAction("updateService");
						context.startService(serviceIntent);
					}
					return;
				}
			}
		}
		// no network connected: stop a running update download
		if(UpdateService.STATE == UpdateService.DOWNLOADING){
			// The received broadcast intent is pointed at UpdateService so it can name the service
			// to stop.
			intent.setClass(context,UpdateService.class);
			context.stopService(intent);
		}
	}

	private boolean getUpdateStatus(Context context){
		SharedPreferences sp = context.getSharedPreferences("DOCTOR_UPDATE_STATUS",Context.MODE_PRIVATE);
		return sp.getBoolean("UPDATING", false);
	}
	
	private void getUpdateInFo(Context context){
		SharedPreferences sp = context.getSharedPreferences("DOCTOR_UPDATE_STATUS",Context.MODE_PRIVATE);
		appName = sp.getString("appName", "");
		// Defaults to 100 when no version was saved.
		serverVersion = sp.getInt("serverVersion", 100);
		versionStr = sp.getString("versionStr", "");
		install_apk_name = sp.getString("install_apk_name", "");
	}
	
}
