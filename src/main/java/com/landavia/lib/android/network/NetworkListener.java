/*
 * Declares the three callbacks a network request reports to; each one carries the request's id.
 */
package com.landavia.lib.android.network;

import org.json.JSONObject;

/**
 * Callbacks of a request made through {@link NetworkHttp#request}. All three run on the main
 * thread. A reply that parses as a JSON object reaches onDao and then onComplete; anything else
 * reaches onError.
 */
public interface NetworkListener {

	void onError(int id, int code, String msg);

	void onDao(int id, JSONObject data);

	void onComplete(int id);
}
