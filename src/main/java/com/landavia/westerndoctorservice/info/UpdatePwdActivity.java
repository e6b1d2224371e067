/*
 * Lets the user change the password. The toolbar's function button checks the three fields in
 * order, shows dialog 15 and sends the old and new passwords under UPDATE_FLAG. onDao records in
 * istrue whether the server result was "0". onComplete reads that flag to toast the outcome; on
 * success it stores the new password under "mPassWord" in the "config" preferences and closes. It
 * removes the dialog on every call.
 */
package com.landavia.westerndoctorservice.info;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;
import com.landavia.westerndoctorservice.util.SharePrefenceUtil;

import org.json.JSONObject;

/**
 * 修改密码
 *
 */
public class UpdatePwdActivity extends SwipeBackActivity 
implements NetworkListener{
	
	
	private EditText mOdipwd;
	private EditText mEwpwd;
	private EditText mMewpwd;
	private ToolBar bar;

	private final int UPDATE_FLAG=0x1;

	private SharePrefenceUtil spUtil;
	
	/**
	 * Set by onDao before onComplete reads it; any result other than "0" counts as failure.
	 */
	private boolean istrue=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatepwd_userpwd);
		initViewListener();
	}

	/**
	 * 监听器
	 */
		private void initViewListener() {
			//标题栏
			bar = (ToolBar)findViewById(R.id.userinfo_bar);
			bar.setBackListener(new onBackListener() {
				@Override
				public void onToolbarBackClick() {
					LandaviaApplication.getInstance().finishActivity(UpdatePwdActivity.this);
				}
			});
			bar.setFunctionListener(new onFunctionListener() {
				
				@Override
				public void onToolbarFunctionClick() {
					
					// The checks stop at the first failure: old password empty, new password
					// empty, confirmation differs, new password shorter than 6. Example: "abc12"
					// typed twice passes the first three and fails on length 5.
					if(TextUtils.isEmpty(mOdipwd.getText().toString().trim())){
						Toast.makeText(UpdatePwdActivity.this, getString(R.string.old_pwd), Toast.LENGTH_SHORT).show();
					}else if(TextUtils.isEmpty(mEwpwd.getText().toString().trim())){
						Toast.makeText(UpdatePwdActivity.this, getString(R.string.new_pwd), Toast.LENGTH_SHORT).show();
					}else if(!mMewpwd.getText().toString().trim().equals(mEwpwd.getText().toString().trim())){
						Toast.makeText(UpdatePwdActivity.this, getString(R.string.news_pwd), Toast.LENGTH_SHORT).show();
					}else if(mEwpwd.getText().length()<6){
						Toast.makeText(UpdatePwdActivity.this, getString(R.string.length_pwd), Toast.LENGTH_SHORT).show();
					}else{
						showDialog(15);
						// Both passwords are sent untrimmed, as typed.
						LandaviaApi.updatePwd(mOdipwd.getText().toString(), mEwpwd.getText().toString(), UPDATE_FLAG, UpdatePwdActivity.this);
					}
				}
			});
			// The listeners above run only on clicks, so the fields can be looked up after the
			// listeners are registered.
			spUtil = new SharePrefenceUtil(this, getSharedPreferences("config", MODE_PRIVATE));
			
			mOdipwd = (EditText)findViewById(R.id.old_Pwd);
			mEwpwd = (EditText)findViewById(R.id.new_pwd);
			mMewpwd=(EditText)findViewById(R.id.setting_qur_pwd);
		}

		@Override
		public void onError(int id, int errorCode, String errorMsg) {
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDao(int id, JSONObject jsonobj) {
			switch (id) {
			case UPDATE_FLAG:
				String result= JsonToModel.updateUserPwd(jsonobj);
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
			case UPDATE_FLAG:
				if(istrue){
					Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
					// The new password is read from the field at completion, which is the text
					// that was sent unless it was edited during the request.
					spUtil.setValue("mPassWord", mEwpwd.getText().toString());
					finish();
				}else{
					Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			removeDialog(15);
		}

}
