/*
 * Reads the JVM's HTTP proxy properties and turns them into an HttpHost, or gives null when they
 * are missing or the port is not a number.
 */
package com.landavia.lib.android.network;

import org.apache.http.HttpHost;

/**
 * Tells the HTTP proxy of the system, if any.
 */
public class NetStateManager {

	/**
	 * @return the proxy named by the http.proxyHost and http.proxyPort properties, or null
	 */
	public static HttpHost getAPN() {
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		if (host == null || host.length() == 0 || port == null)
			return null;
		try {
			// A non-numeric port gives null, the same as no proxy.
			return new HttpHost(host, Integer.parseInt(port));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
