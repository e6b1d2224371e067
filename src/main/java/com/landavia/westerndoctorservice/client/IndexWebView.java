/*
 * Opens the health portal's home page by putting a title and URL into the launching intent's
 * extras, then letting WebviewActivity build the screen.
 */
package com.landavia.westerndoctorservice.client;

import android.os.Bundle;

import com.landavia.westerndoctorservice.login.WebviewActivity;

/**
 * 门户网站: the health portal's home page, shown as WebviewActivity shows a page.
 */
public class IndexWebView extends WebviewActivity {
	private static final String PORTAL_URL = "http://health-portal.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("title", "门户网站");
		getIntent().putExtra("url", PORTAL_URL);
		// The extras are set first, so they are already in the intent when WebviewActivity's
		// onCreate runs.
		super.onCreate(savedInstanceState);
	}
}
