// Stand-in for the Alibaba Cloud HTTPDNS SDK (com.alibaba.sdk.android.httpdns), which is not
// served here: only the members the app calls. It resolves through the system resolver
// (InetAddress) instead of the HTTPDNS servers, keeping the SDK's behaviour: getIpByHostAsync
// never blocks, answering from its cache and resolving in the background.
package com.alibaba.sdk.android.httpdns;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpDnsService {
	/** How long an answer (or a failure) is fresh. */
	private static final long TTL_MILLIS = 60 * 1000;

	private final String accountId;
	private final Map<String, String> ips = new HashMap<String, String>();
	private final Map<String, Long> expiries = new HashMap<String, Long>();
	private final Set<String> resolving = new HashSet<String>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpDns");
			thread.setDaemon(true);
			return thread;
		}
	});
	private DegradationFilter degradationFilter;
	private boolean expiredIPEnabled;
	private boolean logEnabled;

	HttpDnsService(String accountId) {
		this.accountId = accountId;
	}

	public synchronized void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public synchronized void setDegradationFilter(DegradationFilter filter) {
		degradationFilter = filter;
	}

	public synchronized void setExpiredIPEnabled(boolean enabled) {
		expiredIPEnabled = enabled;
	}

	/**
	 * Starts resolving these hosts, so later lookups find them ready.
	 */
	public synchronized void setPreResolveHosts(ArrayList<String> hosts) {
		if (hosts == null)
			return;
		for (String host : hosts) {
			if (!expiries.containsKey(host))
				resolveLater(host);
		}
	}

	/**
	 * @return the IPv4 address of host from the cache, or null when the filter degrades the host
	 *         or none is known yet (it is then resolved in the background)
	 */
	public synchronized String getIpByHostAsync(String host) {
		if (host == null || (degradationFilter != null && degradationFilter.shouldDegradeHttpDNS(host)))
			return null;
		Long expiry = expiries.get(host);
		boolean fresh = expiry != null && expiry > System.currentTimeMillis();
		if (!fresh)
			resolveLater(host);
		return fresh || expiredIPEnabled ? ips.get(host) : null;
	}

	private void resolveLater(final String host) {
		if (!resolving.add(host))
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String ip = null;
				try {
					for (InetAddress address : InetAddress.getAllByName(host)) {
						if (address instanceof Inet4Address) {
							ip = address.getHostAddress();
							break;
						}
					}
				} catch (UnknownHostException e) {
					if (logEnabled)
						Log.w("HttpDns", accountId + ": cannot resolve " + host);
				}
				synchronized (HttpDnsService.this) {
					resolving.remove(host);
					// a failure is remembered as long, so it is not retried on every call
					expiries.put(host, System.currentTimeMillis() + TTL_MILLIS);
					if (ip != null)
						ips.put(host, ip);
				}
			}
		});
	}
}
