/*
 * Signs a user in and routes to registration or password reset. On start it warns if the media
 * cache lacks space, then refills the fields from the "config" preferences and, when both stored
 * values exist, presses the login button itself. Login is two chained requests: onDao parses each
 * reply into the User singleton or infoModel. onComplete for login fires the user-info request,
 * opens MainActivity and finishes; the user-info completion attaches the profile and stores the
 * credentials for the next launch. A result code of 2 from a child screen starts the same login.
 */
package com.landavia.westerndoctorservice.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.MemorySpaceCheck;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserInfoModel;
import com.landavia.westerndoctorservice.util.SharePrefenceUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 登录页面
 *
 */
public class LoginActivity extends Activity implements OnClickListener, NetworkListener {
	private EditText mAccount, mPassWord;
	private Button doctor_login_sub;
	/**
	 * One request code serves both the register and forgot-password screens; onActivityResult does
	 * not tell them apart.
	 */
	private static final int REQUSET = 8;// 注册页面返回值(有来自注册,和忘记密码)，
	private UserInfoModel infoModel;
	private final int NETWORK_LOGIN = 1;
	private final int NETWORK_USERINFO = 2;
	private final int Waiting_Dialog = 5;
	private SharePrefenceUtil spPrefenceUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		if (!MemorySpaceCheck.checkMemory(new File(FileFromUrl.getdirectoryCachePath(getApplicationContext(), 2)))) {
			Toast.makeText(getApplicationContext(), "储存空间不足，无法显示媒体文件", Toast.LENGTH_SHORT).show();
		}
		// The helper here and the direct read below use the same "config" file, so values saved
		// after a good profile load are the ones read on the next start.
		spPrefenceUtil = new SharePrefenceUtil(this, getSharedPreferences("config", Context.MODE_PRIVATE));
		initUI();
		UtilsMethod.setupUI(findViewById(R.id.linearLayout1), this);

		SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		String username = sharedPreferences.getString("mAccount", "");
		String pwd = sharedPreferences.getString("mPassWord", "");
		mAccount.setText(username);
		mPassWord.setText(pwd);
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
			// performClick runs the normal login branch of onClick, trim and empty checks
			// included, so a saved login takes the same path as a manual one.
			doctor_login_sub.performClick();
		}
	}

	private void initUI() {
		mAccount = (EditText) findViewById(R.id.username_doctor_login);
		mPassWord = (EditText) findViewById(R.id.userpwd_doctor_login);
		doctor_login_sub = (Button) findViewById(R.id.doctor_login_sub);
		findViewById(R.id.forget_pwd).setOnClickListener(this);
		doctor_login_sub.setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_register:
				Intent intent = new Intent(this, RegisterActivity.class);
				startActivityForResult(intent, REQUSET);
				break;
			case R.id.doctor_login_sub:
				String account = mAccount.getText().toString().trim();
				String password = mPassWord.getText().toString().trim();
				if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
					showDialog(Waiting_Dialog);
					LandaviaApi.login(account, password, NETWORK_LOGIN, this);
				} else {
					Toast.makeText(this, "帐号和密码都不能为空.", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.forget_pwd:
				// 忘记密码
				Intent in = new Intent(this, ForgetPwdActivity.class);
				startActivityForResult(in, REQUSET);
				break;

		}
	}

	@Override
	public void onDao(int id, JSONObject object) {
		switch (id) {
			case NETWORK_LOGIN:
				JsonToModel.login(object, User.getInstance());
				break;
			case NETWORK_USERINFO:
				infoModel = JsonToModel.getUserInfo(object);
				break;
		}

	}

	@Override
	public void onComplete(int id) {
		switch (id) {
			case NETWORK_LOGIN:
				// An id of "00000" marks a rejected login; any other id counts as success. The
				// user-info request is sent and the activity finished without waiting for its
				// reply.
				if (!User.getInstance().getId().equals("00000")) {
					removeDialog(Waiting_Dialog);
					// 拿到用户信息
					LandaviaApi.getUserInfo(NETWORK_USERINFO, this);
					LandaviaApplication.getInstance().setAliasAndTags();
					LandaviaApplication.getInstance().startActivity(this, new Intent(this, MainActivity.class));
					LandaviaApplication.getInstance().setAliasAndTags();
					finish();
				} else {
					removeDialog(Waiting_Dialog);
					Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
				}
				break;
			case NETWORK_USERINFO:
				User user = User.getInstance();
				user.setUserInfoModel(infoModel);
				// Credentials are saved only when the parsed user has both an id and a token, so a
				// reply missing either does not set up auto-login for the next start.
				if (TextUtils.isEmpty(user.getId()) || TextUtils.isEmpty(user.getToken())) {
					Toast.makeText(this, "服务器数据返回错误,请联系新联客服", Toast.LENGTH_SHORT).show();
				} else {
					spPrefenceUtil.setValue("mAccount", mAccount.getText().toString());
					spPrefenceUtil.setValue("mPassWord", mPassWord.getText().toString());
				}
				removeDialog(Waiting_Dialog);
				break;
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		// 登录失败关闭等待框
		if (id == NETWORK_LOGIN)
			removeDialog(Waiting_Dialog);
		// Only a failed login dismisses the wait dialog; a user-info failure just shows the
		// message.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any id but Waiting_Dialog, the only id this class shows.
		Dialog dialog = null;
		switch (id) {
			case Waiting_Dialog:
				dialog = LandaviaApplication.getInstance().createWaitDialog(this);
				break;
		}
		return dialog;
	}

	/**
	 * 注册或忘记密码页面返回账号和密码后自动登录
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 from either child starts a login; the returned intent must carry
		// "content" and "pwd" extras, which fill the fields before the same trim and empty checks
		// as onClick.
		if (requestCode == REQUSET && resultCode == 2) {
			mAccount.setText(data.getStringExtra("content"));
			mPassWord.setText(data.getStringExtra("pwd"));
			// 自动登录
			String account = mAccount.getText().toString().trim();
			String password = mPassWord.getText().toString().trim();
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
				showDialog(Waiting_Dialog);
				LandaviaApi.login(account, password, NETWORK_LOGIN, this);
			} else {
				Toast.makeText(this, "帐号和密码都不能为空.", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
