package com.landavia.westerndoctorservice.client;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

/**
 * 门户网站: the health portal's home page; links open in place and back goes back through them
 * first.
 */
public class IndexWebView extends SwipeBackActivity implements onBackListener {
	private static final String PORTAL_URL = "http://health-portal.example/";
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		ToolBar bar = (ToolBar) findViewById(R.id.webview_bar);
		bar.setTitle("门户网站");
		bar.setBackListener(this);
		webView = (WebView) findViewById(R.id.webview_page);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(PORTAL_URL);
	}

	@Override
	public void onToolbarBackClick() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
