/*
 * Fragment that displays a caller-given web page with the same WebView setup as the other
 * blood-data fragments. Unlike them, it builds no address: it reads both "cid" and the full "url"
 * from its arguments and loads that url directly. The inner changeUrl client keeps links inside
 * the view and blocks network images until a page finishes. It then hides the loading panel shown
 * at the end of InitUI.
 */
package com.landavia.westerndoctorservice.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.landavia.westerndoctorservice.R;

public class ShowUserBloodDataByOther extends Fragment {
	private LinearLayout loading_layout_blood;

	private String cid;
	private String URL_ShowBlood;

	private WebView mWebView_other;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.show_user_blood_other, null);

		Bundle bundle = getArguments();
		cid = bundle.getString("cid");
		// The "url" argument must be a complete address; it is passed to loadUrl as is and also
		// handed to changeUrl.
		URL_ShowBlood = bundle.getString("url");

		InitUI(view);
		return view;
	}

	@SuppressWarnings("deprecation")
	public void InitUI(View view) {
		loading_layout_blood = (LinearLayout) view
				.findViewById(R.id.show_user_blood_other_linlayout);
		mWebView_other = (WebView) view
				.findViewById(R.id.show_user_blood_other_webview);
		mWebView_other.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView_other.setWebChromeClient(new WebChromeClient());
		mWebView_other.getSettings().setJavaScriptEnabled(true);
		mWebView_other.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);

		mWebView_other.loadUrl(URL_ShowBlood);

		mWebView_other.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView_other.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView_other.setHorizontalScrollBarEnabled(false);// 水平不显示
		mWebView_other.setVerticalScrollBarEnabled(false); // 垂直不显示
		String USER_AGENT_STRING = mWebView_other.getSettings()
				.getUserAgentString() + " Rong/2.0";
		mWebView_other.getSettings().setUserAgentString(USER_AGENT_STRING);

		mWebView_other.getSettings().setSupportZoom(false); // 不支持缩放
		mWebView_other.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView_other.getSettings().setLoadWithOverviewMode(true);
		mWebView_other.setWebViewClient(new changeUrl(URL_ShowBlood));

		// The panel is made visible here, and only onPageFinished hides it, so it covers the view
		// until the first page is done.
		loading_layout_blood.setVisibility(View.VISIBLE);
	}

	public class changeUrl extends WebViewClient {
		private String url;

		public changeUrl(String url) {
			this.url = url;
		}

		/**
		 * Returning true after loading the link in this same view means clicked links replace the
		 * current page here instead of opening another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 在当前WebView中打开链接
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mWebView_other.getSettings().setBlockNetworkImage(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Re-enables the images blocked in onPageStarted, then hides the loading panel; this
			// runs for every page that finishes, including pages reached by links.
			mWebView_other.getSettings().setBlockNetworkImage(false);
			loading_layout_blood.setVisibility(View.GONE);
		}

	}
}
