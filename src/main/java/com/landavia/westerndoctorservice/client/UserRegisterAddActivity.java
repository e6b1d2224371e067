/*
 * Collects an account, name, phone and sex for a new registered user and submits them as one add
 * request. Account, name and phone are each edited in UserRegisterAddInfoActivity, which is
 * launched with a type code "1", "2" or "3" and the current text; onActivityResult copies the
 * returned value back into the row with that same code. Sex is picked from a two-item choice list
 * shown on this screen. On confirm, the toolbar checks the fields, shows dialog 15 and calls
 * LandaviaApi with this activity as listener and ADD_INFO as request id. onDao then records
 * whether the reply's result is "0", and onComplete either returns "2" under UserTypeList to the
 * caller and finishes, or reports failure.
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
 * 用户录入添加
 *
 */
public class UserRegisterAddActivity extends SwipeBackActivity implements View.OnClickListener,NetworkListener {

    private TextView name_text;
    private TextView tel_text;
    private TextView sex_text;
    private TextView id_text;
    /**
     * Serves as both the request code for the editing screen and the network request id, so
     * onActivityResult and the NetworkListener callbacks each match on it.
     */
    private final int ADD_INFO = 30;
    /**
     * Success flag written by onDao and read by onComplete; it starts false.
     */
    private boolean istrue = false;
    ToolBar bar;
    /**
     * Rebuilt on every tap of the sex row, so each tap gets a fresh list.
     */
    private SelectDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register_open);
		init();
	}
	
	private void init() {
		id_text = (TextView) findViewById(R.id.id_text);
		name_text = (TextView) findViewById(R.id.name_text);
		tel_text = (TextView) findViewById(R.id.tel_text);
		sex_text = (TextView) findViewById(R.id.sex_text);
		findViewById(R.id.id_update).setOnClickListener(this);
		findViewById(R.id.name_update).setOnClickListener(this);
		findViewById(R.id.tel_update).setOnClickListener(this);
		findViewById(R.id.sex_update).setOnClickListener(this);
		
		bar = (ToolBar) findViewById(R.id.toolbar);
		bar.setFunctionImage(R.drawable.sure);
		bar.setBackListener(new onBackListener() {
			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(UserRegisterAddActivity.this);
			}
		});
		bar.setFunctionListener(new onFunctionListener() {
			@Override
			public void onToolbarFunctionClick() {
				// Account, name and sex must be non-blank after trimming; the phone is not checked
				// here, so it may be sent empty.
				if(("".equals(name_text.getText().toString().trim()))||("".equals(id_text.getText().toString().trim()))||("".equals(sex_text.getText().toString().trim()))){
					showMsg("请输入要修改的数据");
				}else {
					// Dialog 15 stays up until onError or onComplete removes it.
					showDialog(15);
					// Maps the sex label to the code sent to the server: "男" gives "1", "女" gives
					// "2", and any other text leaves it null; the label is compared without
					// trimming.
					String sexString = null; 
					if("男".equals(sex_text.getText().toString())){
						sexString = String.valueOf(1);
					}else if("女".equals(sex_text.getText().toString())){
						sexString = String.valueOf(2);
					}
					// Fields are sent untrimmed, in the order account, name, phone, sex code.
					LandaviaApi.getAddRegisterUser(id_text.getText().toString(), name_text.getText().toString(), tel_text.getText().toString(),sexString, UserRegisterAddActivity.this, ADD_INFO);
				}
				
			}
		});
	}
	
	public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


	@Override
	public void onClick(View v) {
		// Each editable row opens the same editor with a type code, a title and its current value
		// under its own key ("id", "name" or "tel"); the editor hands back the new value together
		// with the same type code.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.id_update:
			intent.setClass(UserRegisterAddActivity.this, UserRegisterAddInfoActivity.class);
			intent.putExtra("type", "1");
			intent.putExtra("title", "用户帐号录入");
			intent.putExtra("id", id_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent, ADD_INFO);
			break;
		case R.id.name_update:
			intent.setClass(UserRegisterAddActivity.this, UserRegisterAddInfoActivity.class);
			intent.putExtra("type", "2");
			intent.putExtra("title", "用户姓名录入");
			intent.putExtra("name", name_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent, ADD_INFO);
			break;
		case R.id.tel_update:
			intent.setClass(UserRegisterAddActivity.this, UserRegisterAddInfoActivity.class);
			intent.putExtra("type", "3");
			intent.putExtra("title", "联系电话录入");
			intent.putExtra("tel", tel_text.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent, ADD_INFO);
			break;
		case R.id.sex_update:
			// Sex is chosen here rather than in the editor; the selection is written straight into
			// sex_text.
			dialog = new SelectDialog(this, true);
			dialog.showDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Edits that end without RESULT_OK leave every field as it was.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case ADD_INFO:
				String adValue = data.getStringExtra("value");
				String type = data.getStringExtra("type");;
				// Example: if account and phone both read 13800000000 and the editor returns
				// 13900000000, both rows become 13900000000; if the phone held a different number,
				// only the account changes.
				if(type.equals("1")){
					// The phone follows the account unless another number was entered for it.
					if(tel_text.getText().toString().equals(id_text.getText().toString()))
						tel_text.setText(adValue);
					id_text.setText(adValue);
				}else if(type.equals("2")){
					name_text.setText(adValue);
				}else if(type.equals("3")){
					tel_text.setText(adValue);
				}
				break;
			default:
				break;
			}
		
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		// Removes dialog 15 so a failed request does not leave it showing.
		LandaviaApplication.getInstance().handlerError(this,code, msg);
		removeDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case ADD_INFO:
			// JsonToModel.addUser extracts a result string from the reply; only "0" counts as
			// success, and any other value, including null, counts as failure.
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
			// On success the caller receives RESULT_OK with UserTypeList "2";
			// UserTargetAddActivity sends "1" instead.
			if (istrue) {
				showMsg("添加成功");
				Intent intent = new Intent();
            	intent.putExtra("UserTypeList", "2");
            	setResult(RESULT_OK, intent);
            	LandaviaApplication.getInstance().finishActivity(UserRegisterAddActivity.this);
            }else{
                showMsg("添加失败,请检查网络");
            }
			break;
		default:
			break;
		}
		// Runs for every request id, so dialog 15 is cleared whether or not the add succeeded.
		removeDialog(15);
	}
	/**
	 * Two-item choice list for the sex row, serving as both the data source and the selection
	 * listener of its ChoiceListView.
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
