/*
 * Collects a name, phone, sex and age for a new user object and submits them as one add request.
 * Name, phone and age are edited in UserTargetAddInfoActivity under type codes "1", "2" and "4",
 * and onActivityResult writes each returned value into the row with the same code. Sex is picked
 * from a two-item list shown on this screen. On confirm, name, phone and sex must be non-blank;
 * dialog 15 is shown and LandaviaApi is called with this activity as listener and ADD_INFO as id.
 * onDao then records whether the result was "0", and onComplete either returns UserTypeList "1"
 * and finishes or reports failure.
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

/**
 * 用户对象添加
 *
 */
public class UserTargetAddActivity extends SwipeBackActivity implements View.OnClickListener,NetworkListener {

    private TextView name_text;
    private TextView tel_text;
    private TextView sex_text;
    private TextView age_text;
    /**
     * Shared by the editor request and the network call, so both result paths switch on it.
     */
    private final int ADD_INFO = 30;
    /**
     * Set by onDao and read by onComplete; starts false.
     */
    private boolean istrue = false;
    ToolBar bar;
    private SelectDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_target_open);
		init();
	}
	
	private void init() {
		name_text = (TextView) findViewById(R.id.name_text);
		tel_text = (TextView) findViewById(R.id.tel_text);
		sex_text = (TextView) findViewById(R.id.sex_text);
		age_text = (TextView) findViewById(R.id.age_text);
		findViewById(R.id.name_update).setOnClickListener(this);
		findViewById(R.id.tel_update).setOnClickListener(this);
		findViewById(R.id.sex_update).setOnClickListener(this);
		findViewById(R.id.age_update).setOnClickListener(this);
		
		bar = (ToolBar) findViewById(R.id.toolbar);
		bar.setFunctionImage(R.drawable.sure);
		bar.setBackListener(new onBackListener() {
			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(UserTargetAddActivity.this);
			}
		});
		bar.setFunctionListener(new onFunctionListener() {
			@Override
			public void onToolbarFunctionClick() {
				// Age is not required here and is sent as whatever the row holds, possibly empty.
				if(("".equals(name_text.getText().toString().trim()))||("".equals(tel_text.getText().toString().trim()))||("".equals(sex_text.getText().toString().trim()))){
					showMsg("请输入要修改的数据");
				}else {
					showDialog(15);
					String sexString = null; 
					// "男" gives "1", "女" gives "2", and any other label leaves the code null.
					if("男".equals(sex_text.getText().toString())){
						sexString = String.valueOf(1);
					}else if("女".equals(sex_text.getText().toString())){
						sexString = String.valueOf(2);
					}
					// Argument order is name, phone, sex code, age.
					LandaviaApi.getAddTargetUser(name_text.getText().toString(), tel_text.getText().toString(),sexString, age_text.getText().toString(), UserTargetAddActivity.this, ADD_INFO);
				}
				
			}
		});
	}
	
	public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


	@Override
	public void onClick(View v) {
		// Each editor row passes a type code, a title and its current text under its own key
		// ("name", "mobile" or "age"); the returned Intent carries the value and the same type
		// code.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.name_update:
			intent.setClass(UserTargetAddActivity.this, UserTargetAddInfoActivity.class);
			intent.putExtra("type", "1");
			intent.putExtra("title", "姓名录入");
			intent.putExtra("name", name_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent,ADD_INFO);
			break;
		case R.id.tel_update:
			intent.setClass(UserTargetAddActivity.this, UserTargetAddInfoActivity.class);
			intent.putExtra("type", "2");
			intent.putExtra("title", "手机号码录入");
			intent.putExtra("mobile", tel_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent,ADD_INFO);
			break;
		case R.id.sex_update:
			// A fresh list is built on each tap; its selection goes straight into sex_text.
			dialog = new SelectDialog(this, true);
			dialog.showDialog();
			break;
		case R.id.age_update:
		// Either id opens the age editor; control then runs into the default branch, which only
		// breaks.
		case R.id.age_text:
			intent.setClass(UserTargetAddActivity.this, UserTargetAddInfoActivity.class);
			intent.putExtra("type", "4");
			intent.putExtra("title", "年龄录入");
			intent.putExtra("age", age_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent,ADD_INFO);
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK leave the rows unchanged.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case ADD_INFO:
				String adValue = data.getStringExtra("value");
				String type = data.getStringExtra("type");;
				// Codes match those sent in onClick: "1" name, "2" phone, "4" age; any other code
				// is ignored.
				if(type.equals("1")){
					name_text.setText(adValue);
				}else if(type.equals("2")){
					tel_text.setText(adValue);
				}else if(type.equals("4")){
					age_text.setText(adValue);
				}
				break;
			default:
				break;
			}
		
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		// Removes dialog 15 once the error has been passed to the application's handler.
		LandaviaApplication.getInstance().handlerError(this,code, msg);
		removeDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case ADD_INFO:
			// The reply is parsed by the same JsonToModel.addUser used on the registered-user
			// screen; only "0" counts as success.
			String result = JsonToModel.addUser(data);
			if("0".equals(result)){
				istrue = true;
			}else {
				istrue = false;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case ADD_INFO:
			// Success returns RESULT_OK with UserTypeList "1" and finishes; failure keeps the
			// screen open with the entered values.
			if (istrue) {
				showMsg("添加成功");
				Intent intent = new Intent();
            	intent.putExtra("UserTypeList", "1");
            	setResult(RESULT_OK, intent);
            	LandaviaApplication.getInstance().finishActivity(UserTargetAddActivity.this);
            }else{
                showMsg("添加失败,请检查网络");
            }
			break;
		default:
			break;
		}
		// Runs for every id, so dialog 15 is removed either way.
		removeDialog(15);
	}
	/**
	 * Two-item sex list that serves as both adapter and listener for its ChoiceListView.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {

		private ChoiceListView choiceListView;
		private List<String> selectData = new ArrayList<String>();

		public SelectDialog(final Context context, final boolean isCam) {
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			selectData.add("男");
			selectData.add("女");
		}

		@Override
		public void onChangeSelection(final int selection) {
			choiceListView.dismissDialog();
			sex_text.setText(getItem(selection));
		}

		public void showDialog() {

			choiceListView.showDialog("请选择性别", 0, this, this);

		}

		@Override
		public int getCount() {

			return selectData.size();
		}

		@Override
		public String getItem(final int position) {

			return selectData.get(position);
		}

	}
}
