/*
 * Sends a consultation text typed by the user to the server. The toolbar's function button reads
 * the field and calls LandaviaApi.help. The activity then finishes itself with a toast on either
 * callback: a success message in onComplete, a generic error in onError.
 */
package com.landavia.westerndoctorservice.client;

import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import org.json.JSONObject;

public class HelpActivity extends SwipeBackActivity implements onBackListener, NetworkListener{
	EditText et_help;
	ToolBar bar;
	private final static int HELP = 118;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		et_help=(EditText) findViewById(R.id.et_help);
		
		bar = (ToolBar) findViewById(R.id.help_bar);
		bar.setBackListener(this);
		bar.setFunctionListener(new onFunctionListener() {
			
			@Override
			public void onToolbarFunctionClick() {
				// toggleSoftInput flips the keyboard state, so the keyboard is hidden if it is
				// showing when the user sends.
				openInput();
				String help =et_help.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces is still
				// sent.
				if("".equals(help)){
					Toast.makeText(getApplicationContext(), "请输入咨询信息!", Toast.LENGTH_LONG).show();
				}else{
					LandaviaApi.help(HELP,HelpActivity.this,help);
				}
				
			}
		});
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onError(int id, int code, String msg) {
		Toast.makeText(getApplicationContext(), "系统错误!", Toast.LENGTH_LONG).show();
		LandaviaApplication.getInstance().finishActivity(this);
	}

	/**
	 * The response body is ignored; reaching onComplete alone counts as success.
	 */
	@Override
	public void onDao(int id, JSONObject data) {

		
	}

	private void openInput() {
		InputMethodManager inputManager = (InputMethodManager) HelpActivity.this
				.getSystemService(INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onComplete(int id) {
		Toast.makeText(getApplicationContext(), "信息发送成功,稍后客服联系您!", Toast.LENGTH_LONG).show();
		LandaviaApplication.getInstance().finishActivity(this);
	}
}
