// Stand-in for the WeChat SDK's WXAPIFactory. It answers as a phone without the WeChat app does:
// the app is not installed, registering fails and a request is not sent (sendReq returns false).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				Log.w("WXAPI", "WeChat is not installed, request " + req.transaction + " not sent");
				return false;
			}
		};
	}
}
