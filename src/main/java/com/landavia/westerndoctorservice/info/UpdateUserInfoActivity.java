/*
 * Edits one profile value chosen by the intent extras title, value and type. The toolbar button
 * validates the input by type: "1" must pass isMobile, and "2" to "4" must not be blank. update
 * then shows dialog 15 and sends the type and value under NETWORK_UPDATE_HRUSERINFO. onDao sets
 * istrue when the server result is "0". On success onComplete copies types 3 and 4 into the global
 * User model, sets isChange and RESULT_OK, messages UpdateInfoInfoActivity's handler and closes.
 */
package com.landavia.westerndoctorservice.info;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import org.json.JSONObject;

/**
 * 功能描述   更新个人信息
 * 包括更新手机号   真实姓名   以及对自己的简介和建议
 */
public class UpdateUserInfoActivity extends SwipeBackActivity implements
	View.OnClickListener, NetworkListener{
  
    private ToolBar bar;
	private TextView title_infoText;
	private Button delBtn;
	private EditText updateEdit;
	private String value;
	/**
	 * Request id that matches the callbacks to this update.
	 */
	private final static int NETWORK_UPDATE_HRUSERINFO=2;
	private String type;
	/**
	 * Written by onDao before onComplete reads it; any result other than "0" counts as failure.
	 */
	private boolean istrue=false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.update_user_mobile);
    	 bar = (ToolBar) findViewById(R.id.update_bar);
    	 bar.setFunctionImage(R.drawable.sure);
 			bar.setBackListener(new onBackListener() {

 				@Override
 				public void onToolbarBackClick() {
 					LandaviaApplication.getInstance().finishActivity(
 							UpdateUserInfoActivity.this);
 					// Backing out clears isChange, so the app does not treat the value as changed.
 					LandaviaApplication.getInstance().isChange = false;
 				}
 			});
 			bar.setFunctionListener(new onFunctionListener() {

 				@Override
 				public void onToolbarFunctionClick() {
 					// type is read from the intent later in onCreate; this code runs only on a
 					// click, after it has been set.
 					if (type.equals("1")) {
 						boolean b = LandaviaApplication.getInstance().isMobile(
 								updateEdit.getText().toString());
 						if (!b) {
							showMsg("请输入正确的手机号码");
 							return;
 						}
 					} else if (type.equals("2") || type.equals("3") || type.equals("4")) {
                             // Text made only of spaces trims to "" and is rejected with the
                             // prompt.
                             if ("".equals(updateEdit.getText().toString().trim()) 
                            		 || updateEdit.getText().toString().trim() == null 
                            		 || updateEdit.getText().toString().trim().length() <= 0) {
   							showMsg("请输入要修改的数据");
   							return;
                             }
   						}
 					// Sends the untrimmed text; types other than "1" to "4" skip validation.
 					update(updateEdit.getText().toString());
 				}
 			});
 			//设置title
 			bar.setTitle(getIntent().getStringExtra("title"));
 			delBtn=(Button) findViewById(R.id.del_info);
 			delBtn.setOnClickListener(this);
 			value=getIntent().getStringExtra("value");
 			updateEdit=(EditText) findViewById(R.id.update_mobile_xiu);
 			//显示默认的数据
 			updateEdit.setText(value);
 			//设置hint表示需要用户输入的内容
 			updateEdit.setHint("请输入你的"+getIntent().getStringExtra("title"));
 			type=getIntent().getStringExtra("type");
 			// Types 2 to 4 get a multi-line field; every other type, including 1, gets phone
 			// input.
 			if (type.equals("2")||type.equals("3")||type.equals("4")) {
 				updateEdit.setSingleLine(false);
 			}else{
 				updateEdit.setInputType(InputType.TYPE_CLASS_PHONE);
 			}
    }
    @Override
    public void onClick(View v) {
          switch(v.getId()){
          case R.id.del_info:
        	  updateEdit.setText("");
        	  break;
          }
    }
	public void update(String value) {
		showDialog(15);
		// Kept until the server has stored it; only then does the global model take it.
		this.value = value;
		LandaviaApi.getUpdateInfo(type, value, this, NETWORK_UPDATE_HRUSERINFO);
	}

	@Override
	public void onError(int id, int errorCode, String errorMsg) {
		LandaviaApplication.getInstance().handlerError(this, errorCode, errorMsg);
		removeDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject jsonobj) {
		switch (id) {
		case NETWORK_UPDATE_HRUSERINFO:
		    String result=JsonToModel.updateUserINfo(jsonobj);
		    if("0".equals(result)){
		    	istrue=true;
		    }else{
		    	istrue=false;
		    }
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case NETWORK_UPDATE_HRUSERINFO:
			if(istrue){
				//传递数据给全局变量
				switch (Integer.parseInt(type)) {
				case 3:
					User.getInstance().getUserInfoModel().setIntroduction(value);
					break;
				case 4:
					User.getInstance().getUserInfoModel().setUserName(value);
					break;
				}
				showMsg("修改成功");
				LandaviaApplication.getInstance().isChange = true;
				setResult(RESULT_OK);
				// Sends message 1 to the handler of the static UpdateInfoInfoActivity.instance,
				// which must be set by the time an update succeeds.
				UpdateInfoInfoActivity.instance.handler
						.sendEmptyMessage(1);
				LandaviaApplication.getInstance().finishActivity(UpdateUserInfoActivity.this);
			}else{
				showMsg("修改失败");
			}
			break;
		}
		// Runs on every onComplete, after the finish on success.
		removeDialog(15);

	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
