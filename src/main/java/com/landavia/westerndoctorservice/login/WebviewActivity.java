/*
 * Shows the web page named by the starting Intent in a toolbar screen and lets that page send a
 * number back to the caller. onCreate sets up the toolbar, turns on JavaScript, keeps navigation
 * inside the WebView, exposes PageResult as "app" and then loads the URL. onKeyDown walks back
 * through page history before it lets the screen close. PageResult's callback switches to the UI
 * thread, sets the result and finishes.
 */
package com.landavia.westerndoctorservice.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

/**
 * 网页: shows the page of extra "url" under the title of extra "title"; links open in place and
 * back goes back through them first.
 * <p>
 * A page may answer the screen that started it: its script calls app.setInputResult(n), which
 * closes this screen with RESULT_OK and the int extra "InputResult" = n (e.g. the quantity chosen
 * on a product's detail page).
 */
public class WebviewActivity extends SwipeBackActivity implements onBackListener {
	/**
	 * Kept in a field so onKeyDown can check and walk the page history.
	 */
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		ToolBar bar = (ToolBar) findViewById(R.id.webview_bar);
		bar.setTitle(getIntent().getStringExtra("title"));
		bar.setBackListener(this);
		webView = (WebView) findViewById(R.id.webview_page);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes clicked links load in this view instead of being handed to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		// Registered before loadUrl, so the first page's script already finds window.app.
		webView.addJavascriptInterface(new PageResult(), "app");
		String url = getIntent().getStringExtra("url");
		// With no "url" extra the screen still opens, showing an empty page.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onToolbarBackClick() {
		// The toolbar's back closes the screen at once and skips the page history, unlike the
		// hardware back key.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while there is history to return to; otherwise the base class
		// handles it and the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The page's way to answer: window.app in its script. */
	class PageResult {
		@JavascriptInterface
		public void setInputResult(final int count) {
			// JavaScript interface methods run on a WebView background thread, so setResult and
			// finish are posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent data = new Intent();
					data.putExtra("InputResult", count);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
	}
}
