/*
 * Base for one server call, where subclasses implement request and build on the helpers here.
 * Every instance shares one static session id through synchronized accessors. getNewHttpClient
 * gives each call its own client with fixed timeouts, and readHttpResponse turns a reply into
 * text.
 */
package com.landavia.lib.android.network;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One request to the server. {@link NetworkHttp#request} runs {@link #request()} off the main
 * thread. A new instance is made for every call, so the session id is kept for all of them.
 */
public abstract class AbsNetwork {
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	/**
	 * Static, so every request on every thread sees the same value; it is read and written only
	 * through the synchronized methods below.
	 */
	private static String sessionId;

	protected String url;

	/**
	 * @return the reply body
	 */
	protected abstract String request() throws NetworkException;

	/**
	 * An empty id counts as no session.
	 */
	protected static synchronized boolean hasSession() {
		return sessionId != null && sessionId.length() > 0;
	}

	protected static synchronized String getSessionId() {
		return sessionId;
	}

	protected static synchronized void setSessionId(String id) {
		sessionId = id;
	}

	protected AbstractHttpClient getNewHttpClient() {
		// Each call builds a fresh client, which waits 10 s to connect and 30 s for data.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * @return the body as UTF-8 text, "" when there is none
	 */
	protected String readHttpResponse(HttpResponse response) throws IOException {
		// A reply without an entity gives "" rather than null.
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return "";
		return EntityUtils.toString(entity, "UTF-8");
	}
}
