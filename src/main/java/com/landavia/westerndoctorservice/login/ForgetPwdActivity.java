/*
 * Resets a password in three steps: the user asks for an SMS code for a phone number, enters the
 * code and the new password twice, then submits. One text watcher on all four fields keeps the
 * submit button disabled until none of them is empty. The click handler then checks phone format,
 * code, length and match before calling LandaviaApi.getPwd with this activity as listener. While a
 * code is pending, a daemon Timer posts a message every second to the main-thread handler, which
 * counts down the shared time field and unlocks the code button at zero.
 */
package com.landavia.westerndoctorservice.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 忘记密码页面
 * 
 */
public class ForgetPwdActivity extends SwipeBackActivity implements
		NetworkListener, OnClickListener {

	private EditText et_regi_phone, et_regi_pwd;
	private Button btn_register;
	/** 再次输入密码 */
	private EditText et_regi_pwd_two;
	/** 验证码 */
	private EditText yanzhengma;
	/** 获取验证码按钮 */
	private Button getyanzhengma;
	/** 电话号码 */
	private String sphone;
	/** 密码 */
	private String spwd;
	/** 再次输入的密码 */
	private String spwd_two;
	/** 推荐人 */
	private String sreferrerTel;
	private PopupWindow pw;
	ToolBar bar;
	/**
	 * Request ids passed to LandaviaApi and handed back in onError and onComplete; only
	 * NETWORK_REGISTER is matched on completion, so a finished SENDSMSCODE request does nothing
	 * there.
	 */
	final static private int NETWORK_REGISTER = 1;
	private final static int NETWORK_USER_INFO = 2;
	private final static int SENDSMSCODE = 4;
	Timer timer;
	// 验证码倒计时秒数
	int time = 180;

	int flag = 0;
	/**
	 * Runs on the main thread, so the TimerTask posts here instead of touching the button itself.
	 * Each what=1 message takes one second off time; the 180th tick brings it to 0, which restores
	 * the label, makes the button clickable, cancels and drops the timer, and resets time to 180
	 * for the next request.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				time--;
				if (time <= 0) {
					time = 180;
					getyanzhengma.setText("获取验证码");
					getyanzhengma.setClickable(true);
					timer.cancel();
					timer = null;
				} else
					getyanzhengma.setText(time + "秒后超时");
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_forget_pwd);
		init();
		initData();
	}

	private void init() {
		et_regi_phone = (EditText) findViewById(R.id.et_regi_phone);
		et_regi_pwd = (EditText) findViewById(R.id.et_regi_pwd);
		btn_register = (Button) findViewById(R.id.btn_register);
		et_regi_pwd_two = (EditText) findViewById(R.id.et_regi_pwd_two);
		yanzhengma = (EditText) findViewById(R.id.yanzhengma);
		getyanzhengma = (Button) findViewById(R.id.getyanzhengma);
		getyanzhengma.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sphone = et_regi_phone.getText().toString();
				if (!TextUtils.isEmpty(sphone)) {
					if (!isMobileNO(sphone)) {
						makeToast("请输入正确的手机号码");
					} else {
						// The button is locked and the countdown started right after the request
						// is sent, without waiting for its result, so the button stays locked for
						// the full countdown whatever the reply.
						LandaviaApi.sendSmsCode(sphone, ForgetPwdActivity.this,
								SENDSMSCODE);
						getyanzhengma.setClickable(false);
						// 每秒刷新一次倒计时
						timer = new Timer(true);
						TimerTask task = new TimerTask() {
							public void run() {
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
						};
						// First tick after one second, then one per second; the true flag makes
						// the Timer a daemon thread.
						timer.schedule(task, 1000, 1000);
					}
				} else {
					makeToast("请输入手机号码");
				}
			}
		});
		bar = (ToolBar) findViewById(R.id.register_bar);
		bar.setBackListener(new onBackListener() {

			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance()
						.finishActivity(ForgetPwdActivity.this);
			}
		});
	}

	private void initData() {
		btn_register.setOnClickListener(this);
		// 初始注册按钮为不可点击状态
		btn_register.setClickable(false);
		btn_register.setFocusable(false);
		// 注册多输入框监听
		et_regi_pwd.addTextChangedListener(textWatcher);
		et_regi_pwd_two.addTextChangedListener(textWatcher);
		et_regi_phone.addTextChangedListener(textWatcher);
		yanzhengma.addTextChangedListener(textWatcher);

	}

	/** 注册监听输入框文字 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Re-checks the whole form on every edit to any of the four watched fields, not just
			// the one that changed.
			onclick();
		}
	};

	/**
	 * Enables the submit button only when all four fields are non-empty; any empty field sends it
	 * back through change(). Content is not checked here; that waits for onClick.
	 */
	public void onclick() {
		if (et_regi_phone.getText().toString().equals("")) {
			change();
		} else if (yanzhengma.getText().toString().equals("")) {
			change();
		} else if (et_regi_pwd.getText().toString().equals("")) {
			change();
		} else if (et_regi_pwd_two.getText().toString().equals("")) {
			change();
		} else {
			btn_register.setClickable(true);
			btn_register.setFocusable(true);
			btn_register.setBackgroundResource(R.drawable.btn_bg);
		}
	}

	/** 改变按钮的状态 */
	private void change() {
		btn_register.setClickable(false);
		btn_register.setFocusable(false);
		btn_register.setBackgroundResource(R.color.view);
	}

	/**
	 * 提示
	 * 
	 * @param text
	 */
	private void makeToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/** 验证手机号 */
	private boolean isMobileNO(String mobiles) {
		// matches() needs the whole input to fit, so only a 1 followed by exactly ten more digits
		// passes; a leading "+" or country prefix, spaces, or a 10-digit number fail.
		Pattern p = Pattern.compile("(1)\\d{10}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	public void onClick(View v) {
		sphone = et_regi_phone.getText().toString();
		spwd = et_regi_pwd.getText().toString();
		spwd_two = et_regi_pwd_two.getText().toString();
		String verifycode = yanzhengma.getText().toString();
		switch (v.getId()) {
		case R.id.btn_register:
			// Checks run in order and stop at the first failure, so one toast shows at a time; the
			// length check here rejects only fewer than six characters.
			if (!isMobileNO(sphone)) {
				makeToast("请输入正确的手机号码");
			} else if (TextUtils.isEmpty(verifycode)) {
				makeToast("请输入验证码");
			} else if (spwd.length() < 6) {
				makeToast("密码不能小于6位,高于16位");
			} else if (spwd_two.equals("")) {
				makeToast("请输入重复密码");
			} else if (!spwd.equals(spwd_two)) {
				makeToast("两次输入的密码不一致");
			} else {
				// The same id 15 is removed in both onError and onComplete, so the wait dialog is
				// dismissed whichever way the reset request ends.
				showDialog(15);
				LandaviaApi.getPwd(sphone, verifycode, spwd, NETWORK_REGISTER,
						this);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onError(int id, int code, String msg) {
		removeDialog(15);
		// Shows the server message for whichever request failed, the SMS code request included.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDao(int id, JSONObject object) {
		switch (id) {
		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		// Only a finished password reset closes the screen, through the application's activity
		// bookkeeping rather than a plain finish().
		removeDialog(15);
		switch (id) {
		case NETWORK_REGISTER:
			if (id == NETWORK_REGISTER)
				LandaviaApplication.getInstance().finishActivity(this);
			break;

		}

	}

}
