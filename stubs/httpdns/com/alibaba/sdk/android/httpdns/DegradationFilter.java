// Stand-in for the Alibaba Cloud HTTPDNS SDK (com.alibaba.sdk.android.httpdns), which is not
// served here: only the members the app calls.
package com.alibaba.sdk.android.httpdns;

/**
 * Tells which hosts are left to the system's own DNS.
 */
public interface DegradationFilter {

	/**
	 * @return true to leave hostname to the system's DNS, false to resolve it here
	 */
	boolean shouldDegradeHttpDNS(String hostname);
}
