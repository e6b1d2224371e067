/*
 * Handles push broadcasts from JPush. When a notification arrives and the main screen exists with
 * isPushFlag set, it sends message 789 to the private doctor screen's handler. When a notification
 * is opened, the JSON extra is parsed and msgType chooses which screen to open. Static state from
 * MainActivity and PrivateDoctorServiceActivity decides between posting to a handler that is
 * already live and launching a new activity.
 */
package com.landavia.westerndoctorservice.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.landavia.westerndoctorservice.client.UserInfoActivity;
import com.landavia.westerndoctorservice.client.UserListViewActivity;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.main.PrivateDoctorServiceActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.serviceonline.HelpActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Extras are read up front, but only the opened branch uses them.
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			if (MainActivity.mainactivity!=null) {
				// While isPushFlag is off, an arriving notification only shows in the tray and
				// nothing is posted.
				if (MainActivity.mainactivity.isPushFlag) {
					PrivateDoctorServiceActivity.privateDoctorServiceActivity.handler.sendEmptyMessage(789);
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			String extra="";
			try {
				// EXTRA_EXTRA carries the custom JSON payload that getJSONDataByNotify routes on.
				extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
				// The type argument 2 is passed, but getJSONDataByNotify does not read it.
				getJSONDataByNotify(context, extra,2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@SuppressLint("NewApi")
	public void getJSONDataByNotify(Context context,String ExtraJson,int type) throws JSONException{
		try {
			// optString returns "" for a missing key, so every field below is non-null and the
			// equals checks cannot throw.
			JSONObject json = new JSONObject(ExtraJson);
			String cid = json.optString("userID");
			String msgType = json.optString("msgType");
			String vipType = json.optString("vipType");
			String platform = json.optString("platform");
			String from_user_id = json.optString("from_user_id");//求助cid
			String from_type = json.optString("from_type"); // 发送消息的用户的身份(角色)
			String to_user_id = json.optString("to_user_id");//需要帮助的用户Cid
			String to_type = json.optString("to_type"); // 被回复的用户的身份(角色)
			String from_user_name = json.optString("from_user_name");
			// For type 1, if the private doctor screen is already showing this same user, it only
			// gets message 789. Otherwise the screen is opened for that user.
			if (msgType.equals("1")) {
				// An empty userID makes type 1 do nothing.
				if (!cid.isEmpty() && !msgType.isEmpty()) {
					if (MainActivity.mainactivity != null && MainActivity.mainactivity.isPushFlag&&PrivateDoctorServiceActivity.privateDoctorServiceActivity.SubUserID.equals(cid)) {
						PrivateDoctorServiceActivity.privateDoctorServiceActivity.handler.sendEmptyMessage(789);
					}else {
						if (MainActivity.mainactivity != null) {
							// isRefresh on MainActivity is cleared before another screen is
							// opened, but only if that instance exists.
							MainActivity.mainactivity.isRefresh = false;
						}
						Intent intent = new Intent(context, PrivateDoctorServiceActivity.class);
						intent.putExtra("SubUserID", cid);
						intent.putExtra("receiver", "receivered");
						// NEW_TASK is required because the start comes from the Application
						// context and not from an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LandaviaApplication.getInstance().startActivity(intent); 
					}
				}
			}else if(msgType.equals("2")){
				if (MainActivity.mainactivity != null) {
					MainActivity.mainactivity.isRefresh = false;
				}
				Intent intent = new Intent(context,UserInfoActivity.class);
				intent.putExtra("cid", cid);
				// Type 2 always sends userType "4", while type 3 passes vipType from the payload.
				intent.putExtra("userType", "4");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LandaviaApplication.getInstance().startActivity(intent);
			}else if (msgType.equals("3")){
				if (MainActivity.mainactivity != null) {
					MainActivity.mainactivity.isRefresh = false;
				}
				Intent intent = new Intent(context,UserInfoActivity.class);
				intent.putExtra("cid", cid);
				intent.putExtra("userType", vipType);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LandaviaApplication.getInstance().startActivity(intent);
			}else if (msgType.equals("4")){
				Intent intent = new Intent(context, PrivateDoctorServiceActivity.class);
				intent.putExtra("SubUserID", cid);
				intent.putExtra("receiver", "receivered");
				// Type 4 opens the same screen as type 1 but adds startMearsure. It skips the
				// already-open check and does not touch isRefresh.
				intent.putExtra("startMearsure", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LandaviaApplication.getInstance().startActivity(intent);
			}else if (to_type.equals("3")&&msgType.equals("9")) {//需要帮助
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("cid", from_user_id);
				bundle.putString("cid_type",from_type);
				bundle.putString("name", from_user_name);
				bundle.putString("pic", "");
				intent.putExtras(bundle);
				intent.setClass(context, HelpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else if (msgType.equals("9")){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("doctorID", "");
				bundle.putString("platform", "");
				intent.putExtras(bundle);
				intent.setClass(context, HelpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else if (msgType.equals("10")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("cid", from_user_id);
				bundle.putString("platform", "");
				intent.putExtras(bundle);
				intent.setClass(context, UserListViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void startMainActivity(){
	}
}
