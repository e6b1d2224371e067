/*
 * Binds a device number to the user passed in under the "user" extra. The screen shows that user's
 * phone and real name. Tapping the device row opens BandleDeviceNextActivity, whose result fills
 * in the device number. The toolbar's confirm button then calls LandaviaApi.operateDevice while
 * dialog OPERATEDEVICE is shown. On success, the screen returns the number to its caller and
 * closes; on error, it shows the server message and stays open.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.UserList;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import org.json.JSONObject;

public class BandleDeviceActivity extends SwipeBackActivity implements View.OnClickListener,NetworkListener{
	private ToolBar bar;
	protected static final int OPERATEDEVICE = 15;
	private TextView account,name,doctor;
	UserList user;
	String deviceNo;
	protected static final int DEVICENO = 240;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bandle_device);
		// May be null; the name fields are filled only when it is present.
		user = (UserList) getIntent().getSerializableExtra("user");
		init();
	}

	private void init() {
		bar = (ToolBar) findViewById(R.id.info_bar);
		bar.setFunctionImage(R.drawable.sure);
		bar.setBackListener(new onBackListener() {

			@Override
			public void onToolbarBackClick() {
				BandleDeviceActivity.this.finish();

			}
		});
		bar.setFunctionListener(new onFunctionListener() {

			@Override
			public void onToolbarFunctionClick() {
				// Without a device number chosen on the next screen, confirm only shows a toast
				// and sends nothing.
				if (!TextUtils.isEmpty(deviceNo)) {
					showDialog(OPERATEDEVICE);
					// Passes the user id, the chosen number and "1" with OPERATEDEVICE as the id,
					// and this activity receives the result through onComplete or onError.
					LandaviaApi.operateDevice(user.getId(), deviceNo, "1", BandleDeviceActivity.this, OPERATEDEVICE);
				}else {
					Toast.makeText(getApplicationContext(), "请填写设备号", Toast.LENGTH_LONG).show();
				}

			}
		});
		findViewById(R.id.ll_device).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(BandleDeviceActivity.this, BandleDeviceNextActivity.class), DEVICENO);
			}
		});
		account = (TextView) findViewById(R.id.account);
		name = (TextView) findViewById(R.id.name);
		doctor = (TextView) findViewById(R.id.doctor);
		if (user!=null) {
			account.setText(user.getPhone_tel());
			name.setText(user.getReal_name());
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
	
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// The request code is not checked, so any result that comes back with RESULT_OK
			// supplies the device number.
			if (resultCode ==RESULT_OK) {
				deviceNo = data.getStringExtra("deviceNo");
				// The chosen number is shown in the view held as doctor.
				doctor.setText(data.getStringExtra("deviceNo"));
			}
		}

	@Override
	public void onError(int id, int code, String msg) {
		removeDialog(OPERATEDEVICE);
		Toast.makeText(getApplicationContext(), "绑定设备失败\n"+msg, Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onDao(int id, JSONObject data) {
		
	}

	@Override
	public void onComplete(int id) {
		removeDialog(OPERATEDEVICE);
		Toast.makeText(getApplicationContext(), "绑定设备成功", Toast.LENGTH_LONG).show();
		// Hands the bound number back to the caller under the same "deviceNo" key used by
		// BandleDeviceNextActivity.
		setResult(RESULT_OK, new Intent().putExtra("deviceNo", deviceNo));
		finish();
	}

}
