/*
 * Screen where a doctor writes a treatment suggestion for a sub-user and submits it. Tapping
 * submit sends the text through LandaviaApi.addSuggest, with this activity as listener. onDao
 * records whether the server answered with status code "0". onComplete then closes the progress
 * dialog and either reports success, sets RESULT_OK and finishes, or reports failure. The delete
 * button clears the text and is shown only once the text is long enough.
 */
package com.landavia.westerndoctorservice.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import org.json.JSONObject;

public class UpdateAdvice extends SwipeBackActivity implements View.OnClickListener,onBackListener,
		NetworkListener {

	private RelativeLayout back_advice;
	private Button del_advice;
	private EditText update_advice;
	private String SubUserID;
	private boolean isSend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_doctor_service_advice);
		init();
		
		// SubUserID is read after init(), but it is used only when submit is tapped, so this order
		// does not matter.
		SubUserID = getIntent().getStringExtra("SubUserID");
		
		}

	private void init() {
		back_advice = (RelativeLayout) findViewById(R.id.back_advice);
		del_advice = (Button) findViewById(R.id.del_advice);
		update_advice = (EditText) findViewById(R.id.update_advice);
		back_advice.setOnClickListener(this);
		del_advice.setOnClickListener(this);
		update_advice.setOnClickListener(this);
		findViewById(R.id.sub_advice).setOnClickListener(this);

		update_advice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				// Because this runs in beforeTextChanged, the length checked is the one before the
				// current edit; for example, typing the 15th character sees 14 and shows the
				// button.
				if (update_advice.getText().length() >= 14) {
					del_advice.setVisibility(View.VISIBLE);
				} else if (update_advice.getText().length() < 14) {
					del_advice.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_advice:
			LandaviaApplication.getInstance().finishActivity(UpdateAdvice.this);
			break;
		case R.id.sub_advice:
			if (update_advice.getText().toString() == null
					|| update_advice.getText().length() <= 0) {
				Toast.makeText(UpdateAdvice.this, "请输入你的诊疗意见",
						Toast.LENGTH_SHORT).show();
			} else {
				// Dialog id 15 must match the removeDialog(15) calls in onError and onComplete,
				// which close it whichever way the request ends.
				showDialog(15);
				LandaviaApi.addSuggest(update_advice.getText()
						.toString() + "", null, null,
						SubUserID, "", SENDSUGGEST, this);
			}
			break;
		case R.id.del_advice:
			update_advice.setText("");
			break;
		}
	}
	
	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(UpdateAdvice.this);
	}

	@Override
	public void onError(int id, int statusCode, String error) {
		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		removeDialog(15);
	}

	private static final int SENDSUGGEST = 5;

	@Override
	public void onDao(int cmdId, JSONObject dao) {
		try {
			// Only a "status" object whose "code" is the string "0" counts as success; a missing
			// key or a parse error is caught and leaves isSend unchanged.
			if ("0".equals(new JSONObject(dao.toString()).getJSONObject("status").optString("code"))) {
				isSend = true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete(int id) {
		removeDialog(15);
		if(isSend){
			Toast.makeText(UpdateAdvice.this, "提交成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			LandaviaApplication.getInstance().finishActivity(UpdateAdvice.this);
		} else {
			Toast.makeText(UpdateAdvice.this, "提交失败", Toast.LENGTH_SHORT).show();
		}
	}
}
