/*
 * Shows the web page named by the "url" intent extra inside a swipe-back activity with a toolbar.
 * Back presses, from the toolbar or the device key, step back through the WebView history first,
 * and only close the activity when there is nothing to go back to. A loading layout is shown from
 * the start of each page load until it finishes.
 */
package com.landavia.westerndoctorservice.article;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

public class ArtWWW extends SwipeBackActivity implements onBackListener {
	private WebView mWebView;
	String url;
	//相关文章跳转加载动画
	private LinearLayout loadingLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.www_article);
		url = getIntent().getStringExtra("url");
		// An empty address finishes the activity without building the WebView.
		if(url.equals("")){
			finish();
		}else{
			init(savedInstanceState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void init(Bundle savedInstanceState) {
		loadingLayout = (LinearLayout)findViewById(R.id.loading_layout);
		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");// 设置编码
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不加载缓存内容
		mWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 自适应手机屏幕
		mWebView.setHorizontalScrollBarEnabled(false);// 水平方向不显示滚动条
		mWebView.setVerticalScrollBarEnabled(false);// 垂直方向不显示滚动条
		mWebView.getSettings().setSupportZoom(false);// 不支持缩放
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(new showMyWebView());
		mWebView.loadUrl(url);
		// Saved WebView state is restored after loadUrl, so a recreated activity gets its previous
		// history back instead of only the initial address.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		}
		ToolBar toolbar = (ToolBar) findViewById(R.id.www_bar);
		toolbar.setBackListener(this);
	}

	@Override
	public void onToolbarBackClick() {
		// Finishing goes through the application object rather than calling finish directly.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			LandaviaApplication.getInstance().finishActivity(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only consumed when there is history; otherwise the default back handling closes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fires for every page start and finish, including links followed inside the view, so the
	 * loading layout toggles on each navigation.
	 */
	public class showMyWebView extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingLayout.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingLayout.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}
}
