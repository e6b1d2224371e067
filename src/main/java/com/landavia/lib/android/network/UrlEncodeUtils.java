/*
 * Turns a parameter map into a query string of the form "k=v&k2=v2", keeping the order in which
 * params iterates its entries.
 */
package com.landavia.lib.android.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds "k=v&k2=v2" with keys and values percent-encoded as UTF-8, so the result is pure ASCII.
 */
public class UrlEncodeUtils {

	/**
	 * Gives the same result as encodeParameters.
	 */
	public static String encodeUrl(NetworkParameters params) {
		return encodeParameters(params);
	}

	public static String encodeParameters(NetworkParameters params) {
		StringBuilder sb = new StringBuilder();
		// A null map gives an empty string rather than an exception.
		if (params == null)
			return "";
		try {
			for (Map.Entry<String, String> item : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				// A null value still writes its key, so {"name":"a b", "q":null} becomes
				// "name=a+b&q=": URLEncoder turns a space into '+'.
				String value = item.getValue() == null ? "" : item.getValue();
				sb.append(URLEncoder.encode(item.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this wrap into an unchecked exception only keeps
			// callers free of a checked one.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
