/*
 * Collects a device number and hands it back to the screen that started it. The toolbar's confirm
 * button returns the typed text under "deviceNo" with RESULT_OK and closes. Empty text only shows
 * a toast and keeps the screen open. The back button closes without setting a result, so the
 * caller gets no device number.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

public class BandleDeviceNextActivity extends SwipeBackActivity {
	private ToolBar bar;
	private EditText et_device_no;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bandle_device_next);
		init();
	}

	private void init() {
		bar = (ToolBar) findViewById(R.id.info_bar);
		bar.setFunctionImage(R.drawable.sure);
		bar.setBackListener(new onBackListener() {

			@Override
			public void onToolbarBackClick() {
				BandleDeviceNextActivity.this.finish();

			}
		});
		bar.setFunctionListener(new onFunctionListener() {

			@Override
			public void onToolbarFunctionClick() {
				String no = et_device_no.getText().toString();
				if (TextUtils.isEmpty(no)) {
					Toast.makeText(getApplicationContext(), "请填写设备号", Toast.LENGTH_SHORT).show();
				}else {
					setResult(RESULT_OK, new Intent().putExtra("deviceNo",no));
					finish();
				}
				
				

			}
		});
		// Assigned after the toolbar listeners are set, which works because the confirm listener
		// reads this field only when clicked.
		et_device_no = (EditText) findViewById(R.id.et_device_no);
	}
}
