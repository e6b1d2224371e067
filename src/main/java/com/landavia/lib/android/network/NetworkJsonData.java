/*
 * Sends a GET or POST with url-encoded parameters over HttpURLConnection and returns the response
 * body decoded as UTF-8. Each call sets up a shared static HTTPDNS service with a degradation
 * filter and a pre-resolve host list. When that service returns an IP for the request host, the
 * connection goes to the IP and the original name is sent in the Host header. GET puts the
 * parameters in the query string and POST writes them as the body. Any exception is wrapped in
 * NetworkException.
 */
package com.landavia.lib.android.network;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class NetworkJsonData extends AbsNetwork {
	private NetworkParameters params;
	private String method;
	private Context context;
	public NetworkJsonData(String url, NetworkParameters params, String method,Context context) {
		this.url = url;
		this.params = params;
		this.method = method;
		this.context = context;
	}

	public static final String HTTPMETHOD_POST = "POST";
	public static final String HTTPMETHOD_GET = "GET";
	
	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8 * 1024;
	private static final String TAG = "NETWORK";

	/**
	 * Static and shared by all instances, yet reassigned and reconfigured on every request().
	 */
	private static HttpDnsService httpdns;

	@Override
	protected String request() throws NetworkException {
		try {
			//创建域名解析服务实例  
			httpdns = HttpDns.getService(context, "YOUR_HTTPDNS_ACCOUNT_ID");

			//关闭日志  
			httpdns.setLogEnabled(false);

			DegradationFilter degradationFilter=  new DegradationFilter() {
			    /**  
			     * 判断是否对指定域名降级，不使用HTTPDNS解析  
			     * @param hostname 要请求的URL的主机部分  
			     * @return boolean true 表示降级，使用系统Local DNS解析；false 表示使用HTTPDNS解析该域名  
			     */  
				@Override
				public boolean shouldDegradeHttpDNS(String hostname) {
			       // Falls back to system DNS for the one named host, or for any host whenever
			       // detectIfProxyExist finds a proxy.
			       return hostname.equals("www.taobao.com") || detectIfProxyExist(context);  // 指定域名或存在代理时降级
				}
			};
			//设置HTTPDNS降级过滤器  
			httpdns.setDegradationFilter(degradationFilter);  
			//设置HTTPDNS使用的预解析域名列表  
			httpdns.setPreResolveHosts(new ArrayList<String>(
					Arrays.asList("mkt.site-one.example","api.site-one.example","apis.site-one.example"
							,"web.site-one.example","mis.site-one.example","files.site-one.example"
					,"tgm.site-one.example","mkt.site-two.example","api.site-two.example"
							,"apis.site-two.example","web.site-two.example","mis.site-two.example"
					,"files.site-two.example","tgm.site-two.example")));

			String originalUrl = url;
			URL url = new URL(originalUrl);
			// Any method other than GET or POST sends no parameters and leaves the connection's
			// default method in place.
			if (method.equals(HTTPMETHOD_GET)) {
				url = new URL(originalUrl + '?'
						+ UrlEncodeUtils.encodeUrl(params));
			}
			// This hostname connection is used only when the lookup below returns null; otherwise
			// it is replaced.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			//允许返回过期的IP  
			httpdns.setExpiredIPEnabled(true);
			String ip = httpdns.getIpByHostAsync(url.getHost());
			if (ip != null) {
				Log.d(TAG, "Get IP: " + ip + " for host: " + url.getHost() + " from HTTPDNS successfully!");
				//通过HTTPDNS获取IP成功，进行URL替换和HOST头设置
				String newUrl = url.toString().replaceFirst(url.getHost(), ip);
				conn = (HttpURLConnection)(new URL(newUrl).openConnection());
				// The socket goes to the IP, while the Host header keeps the original name for the
				// server.
				conn.setRequestProperty("Host", url.getHost());
			}
			// The method and setDoOutput must be set before getOutputStream is called.
			if (method.equals(HTTPMETHOD_POST)) {
				conn.setRequestMethod(HTTPMETHOD_POST);
				conn.setDoOutput(true);
				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());
				String paramsPost = UrlEncodeUtils.encodeParameters(params);
				out.writeBytes(paramsPost);
				out.flush();
				out.close(); // flush and close
			}
			new DataInputStream(conn.getInputStream());

			byte[] buff = new byte[4 * 1024];
			ByteArrayOutputStream bu = new ByteArrayOutputStream();
			String body;
			int len;
			DataInputStream dis = new DataInputStream(conn.getInputStream());
			 // Reads to end of stream, so the whole response is buffered in memory before
			 // decoding.
			 while ((len = dis.read(buff)) != -1) {
				    bu.write(buff, 0, len);
				}
			    body = bu.toString("UTF-8");
			conn.disconnect();
			 Thread.sleep(100);
			 return body;
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}
	
	/**
	 * Returns true only when both a host and a port are found. On ICS or later these come from the
	 * http.proxyHost and http.proxyPort system properties, where a missing port counts as -1.
	 * Earlier versions ask android.net.Proxy for the context. A non-numeric port property throws
	 * NumberFormatException.
	 */
	public static boolean detectIfProxyExist(Context ctx) {
	    final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	    String proxyHost = null;
	    int proxyPort = -1;
	    if (IS_ICS_OR_LATER) {
	        proxyHost = System.getProperty("http.proxyHost");
	        String port = System.getProperty("http.proxyPort");
	        proxyPort = Integer.parseInt(port != null ? port : "-1");
	    } else {
	        proxyHost = Proxy.getHost(ctx);
	        proxyPort = Proxy.getPort(ctx);
	    }
	    return (proxyHost == null || proxyPort == -1) ? false : true;
	}
}
