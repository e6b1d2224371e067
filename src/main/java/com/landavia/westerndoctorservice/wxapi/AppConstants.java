package com.landavia.westerndoctorservice.wxapi;

/**
 * 分享用的应用编号
 */
public class AppConstants {
	/** QQ share app id (Tencent.createInstance); the real one is not part of this tree. */
	public static final String APP_ID = "YOUR_QQ_APP_ID";
}
