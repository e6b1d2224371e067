/*
 * Collects a new device user's data and submits it. Account, name, phone and device number are
 * each entered in UserRegisterAddInfoActivity, started with request code ADD_INFO and a "type"
 * extra; onActivityResult writes the returned "value" into the field matching that type. Sex comes
 * from the two-item SelectDialog. The toolbar's confirm button checks that name, account and
 * device are not blank, maps sex to a code and calls LandaviaApi.getAddDeviceUser. onDao records
 * whether the reply's result was "0", and onComplete either returns RESULT_OK with "UserTypeList"
 * set to "3" and closes, or shows a failure message.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.ChoiceAdapter;
import com.landavia.westerndoctorservice.swipeView.ChoiceListView;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onChoiceSelectListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserDeviceAddActivity extends SwipeBackActivity implements
		View.OnClickListener, NetworkListener {
	ToolBar bar;
	/**
	 * 30 is used both as the network flag and as the activity request code.
	 */
	private final int ADD_INFO = 30;// 添加用户

	private TextView id_text, name_text, tel_text, sex_text, device_text;

	/**
	 * Written by onDao and read by onComplete for the same request; stays false if onDao never
	 * ran.
	 */
	private boolean istrue = false;
	/**
	 * Replaced by a new SelectDialog on each tap of the sex row.
	 */
	private SelectDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_device_open);
		this.init();
	}

	private void init() {
		this.id_text = (TextView) findViewById(R.id.id_text);
		this.name_text = (TextView) findViewById(R.id.name_text);
		this.tel_text = (TextView) findViewById(R.id.tel_text);
		this.sex_text = (TextView) findViewById(R.id.sex_text);

		this.device_text = (TextView) findViewById(R.id.device_text);

		findViewById(R.id.id_update).setOnClickListener(this);
		findViewById(R.id.name_update).setOnClickListener(this);
		findViewById(R.id.tel_update).setOnClickListener(this);
		findViewById(R.id.sex_update).setOnClickListener(this);
		findViewById(R.id.device_update).setOnClickListener(this);

		this.bar = (ToolBar) findViewById(R.id.toolbar);
		this.bar.setFunctionImage(R.drawable.sure);
		this.bar.setBackListener(new onBackListener() {
			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(
						UserDeviceAddActivity.this);
			}
		});
		this.bar.setFunctionListener(new onFunctionListener() {

			@Override
			public void onToolbarFunctionClick() {
				// Only name, account and device must hold non-blank text; phone and sex may be
				// empty.
				if ("".equals(name_text.getText().toString().trim())
						|| "".equals(id_text.getText().toString().trim())
						|| "".equals(device_text.getText().toString().trim())) {
					showMsg("请输入要修改的数据");
				} else {
					showDialog(15);
					String sexString = "";
					// "男" maps to 1, "女" to 2, any other text to 0.
					if ("男".equals(sex_text.getText().toString())) {
						sexString = String.valueOf(1);
					} else if ("女".equals(sex_text.getText().toString())) {
						sexString = String.valueOf(2);
					} else {
						sexString = String.valueOf(0);
					}
					// Values are sent as entered, untrimmed, with ADD_INFO as the flag that
					// returns to onDao and onComplete.
					LandaviaApi.getAddDeviceUser(
							id_text.getText().toString(), name_text.getText()
									.toString(), tel_text.getText().toString(),
							sexString,
							device_text.getText().toString(),

							UserDeviceAddActivity.this, ADD_INFO);

				}

			}

		});

	}

	public void showMsg(String msg) {
		Toast.makeText(UserDeviceAddActivity.this, msg, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onClick(View v) {
		// Each case fills this intent; type codes 1, 2, 3 and 6 tell onActivityResult which field
		// the returned value belongs to, and the current text goes under a per-type key.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.id_update: {
			intent.setClass(UserDeviceAddActivity.this,
					UserRegisterAddInfoActivity.class);
			intent.putExtra("type", "1");
			intent.putExtra("title", "用户帐号录入");
			intent.putExtra("id", id_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(
					UserDeviceAddActivity.this, intent, ADD_INFO);
			break;
		}
		case R.id.name_update: {
			intent.setClass(UserDeviceAddActivity.this,
					UserRegisterAddInfoActivity.class);
			intent.putExtra("type", "2");
			intent.putExtra("title", "用户姓名录入");
			intent.putExtra("name", this.name_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(
					UserDeviceAddActivity.this, intent, ADD_INFO);
			break;
		}
		case R.id.tel_update: {
			intent.setClass(this, UserRegisterAddInfoActivity.class);
			intent.putExtra("type", "3");
			intent.putExtra("title", "联系电话录入");
			intent.putExtra("tel", tel_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(
					UserDeviceAddActivity.this, intent, ADD_INFO);
			break;
		}
		case R.id.sex_update: {
			dialog = new SelectDialog(this, true);
			dialog.showDialog();
			break;
		}
		case R.id.device_update: {
			intent.setClass(UserDeviceAddActivity.this,
					UserRegisterAddInfoActivity.class);
			intent.putExtra("type", "6");
			intent.putExtra("title", "设备号录入");
			intent.putExtra("device", device_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(
					UserDeviceAddActivity.this, intent, ADD_INFO);
			break;
		}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled, so a cancelled entry leaves the fields unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_INFO:// 更新数据
				String adValue = data.getStringExtra("value");
				String type = data.getStringExtra("type");
				if (type.equals("1")) {
					// An entered account id is also copied into the phone field, unless another
					// number was entered there.
					if (tel_text.getText().toString().equals(id_text.getText().toString()))
						tel_text.setText(adValue);
					id_text.setText(adValue);
				} else if (type.equals("2")) {
					name_text.setText(adValue);
				} else if (type.equals("3")) {
					tel_text.setText(adValue);
				} else if (type.equals("6")) {
					device_text.setText(adValue);
				}

				break;

			}
		}
	}

	@Override
	public void onError(int flag, int code, String msg) {
		// The error goes to the application's handlerError before the loading dialog is hidden.
		LandaviaApplication.getInstance().handlerError(this, code, msg);
		this.removeDialog(15);

	}

	@Override
	public void onDao(int flag, JSONObject data) {
		switch (flag) {
		case ADD_INFO: {
			String result = JsonToModel.addUser(data);
			// A result of "0" counts as success; any other value, including null, counts as
			// failure.
			if ("0".equals(result)) {
				istrue = true;
			} else {
				istrue = false;
			}
			break;
		}
		}

	}

	@Override
	public void onComplete(int flag) {
		switch (flag) {
		case ADD_INFO: {
			if (istrue) {
				showMsg("添加成功");
				Intent intent = new Intent();
				intent.putExtra("UserTypeList", "3");
				setResult(RESULT_OK, intent);
				LandaviaApplication.getInstance().finishActivity(
						UserDeviceAddActivity.this);
			} else {
				showMsg("添加失败,请检查网络");
			}
			break;
		}
		}
		// The loading dialog shown at submit is hidden after either outcome.
		this.removeDialog(15);
	}

	/**
	 * Supplies the two sex options to ChoiceListView and writes the chosen one into sex_text.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private List<String> selectData = new ArrayList<String>();
		private ChoiceListView choiceListView;

		/**
		 * The options are fixed: index 0 is "男", index 1 is "女".
		 */
		public SelectDialog(Context context, boolean isCam) {
			this.choiceListView = new ChoiceListView(context);
			this.choiceListView.setDisplayOKImageEnable(false);
			selectData.add("男");
			selectData.add("女");

		}

		@Override
		public void onChangeSelection(int selection) {
			// Closes the dialog, then copies the chosen text into sex_text, which the submit step
			// maps to a code.
			this.choiceListView.dismissDialog();
			sex_text.setText(this.getItem(selection));
		}

		public void showDialog() {
			// This object serves as both the item source and the selection listener.
			choiceListView.showDialog("请选择性别", 0, this, this);
		}

		@Override
		public int getCount() {
			return selectData.size();
		}

		@Override
		public String getItem(int position) {
			return selectData.get(position);
		}

	}

}
