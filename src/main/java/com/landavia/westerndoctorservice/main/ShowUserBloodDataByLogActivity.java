/*
 * Fragment that shows a user's measurement history as a web page. onCreateView reads the "cid"
 * argument, builds a page address from LandaviaApi.usingUrl and that id, and loads it in a
 * WebView. The inner changeUrl client keeps navigation inside the view and hides the loading panel
 * once a page finishes. The panel is shown at the end of InitUIView and hidden only by
 * onPageFinished, so it stays up until the first page completes.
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
import com.landavia.westerndoctorservice.dao.LandaviaApi;

public class ShowUserBloodDataByLogActivity extends Fragment {

	private WebView mWebView_table;
	private LinearLayout loading_layout_blood;
	private String cid;

	private String URL_ShowBlood;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.show_user_blood_log, null);

		// The fragment must be created with an arguments Bundle holding "cid"; that value becomes
		// the last path segment of the page address.
		cid = getArguments().getString("cid");

		InitUIView(view);
		return view;
	}

	@SuppressWarnings("deprecation")
	public void InitUIView(View view) {
		loading_layout_blood = (LinearLayout) view
				.findViewById(R.id.loading_layout_blood_bylog);
		mWebView_table = (WebView) view
				.findViewById(R.id.show_all_user_blood_sugar_log);
		mWebView_table.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView_table.setWebChromeClient(new WebChromeClient());
		mWebView_table.getSettings().setJavaScriptEnabled(true);
		mWebView_table.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		URL_ShowBlood = "http://www." + LandaviaApi.usingUrl
				+ "/measureData/index/userid/" + cid;
		mWebView_table.loadUrl(URL_ShowBlood);

		mWebView_table.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView_table.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView_table.setHorizontalScrollBarEnabled(false);// 水平不显示
		mWebView_table.setVerticalScrollBarEnabled(false); // 垂直不显示
		// Appends a fixed " Rong/2.0" token to the default user agent, so the server sees the
		// device's normal agent plus this marker.
		String USER_AGENT_STRING = mWebView_table.getSettings()
				.getUserAgentString() + " Rong/2.0";
		mWebView_table.getSettings().setUserAgentString(USER_AGENT_STRING);
		mWebView_table.getSettings().setSupportZoom(false); // 不支持缩放
		mWebView_table.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView_table.getSettings().setLoadWithOverviewMode(true);
		mWebView_table.setWebViewClient(new changeUrl(URL_ShowBlood));

		loading_layout_blood.setVisibility(View.VISIBLE);
	}

	public class changeUrl extends WebViewClient {
		private String url;

		public changeUrl(String url) {
			this.url = url;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 在当前WebView中打开链接
			view.loadUrl(url);
			return true;

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Network images are held back while the page loads and released in onPageFinished, so
			// the page text appears first.
			mWebView_table.getSettings().setBlockNetworkImage(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mWebView_table.getSettings().setBlockNetworkImage(false);
			loading_layout_blood.setVisibility(View.GONE);
		}

	}

}
