// Stand-in for the WeChat SDK's IWXAPI (the calls the app makes). See WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
