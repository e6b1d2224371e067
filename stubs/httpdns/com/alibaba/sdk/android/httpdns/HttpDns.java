// Stand-in for the Alibaba Cloud HTTPDNS SDK (com.alibaba.sdk.android.httpdns), which is not
// served here: only the members the app calls.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

/**
 * Hands out the one resolver of the app.
 */
public class HttpDns {
	private static HttpDnsService service;

	public static synchronized HttpDnsService getService(Context context, String accountId) {
		if (service == null)
			service = new HttpDnsService(accountId);
		return service;
	}
}
