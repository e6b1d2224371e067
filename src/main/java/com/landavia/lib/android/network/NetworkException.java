/*
 * Exception for a failed request that carries an HTTP status when one is known.
 * NetworkHttp.request turns it into onError with that code.
 */
package com.landavia.lib.android.network;

/**
 * A failed request. statusCode is the HTTP status, or {@link #UNKNOWN} when no reply came.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int UNKNOWN = -1;

	private int statusCode = UNKNOWN;

	public NetworkException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	/**
	 * Wrapping a cause leaves statusCode at UNKNOWN.
	 */
	public NetworkException(Exception cause) {
		super(cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
