/*
 * Runs a doctor sign-up form: it collects text fields, choices from lists and two pictures, then
 * submits them through LandaviaApi.userRegister. A shared TextWatcher re-checks the required
 * fields after every edit and turns the register button on or off. The rows for title, department
 * and hospital fetch their list the first time they are tapped, and later taps reuse it. Each list
 * is shown in a SelectDialog whose contents and target depend on the shared types field. The
 * SMS-code button starts a countdown driven by a Timer and the handler, and the flag field routes
 * picked images to either the avatar or the certificate.
 */
package com.landavia.westerndoctorservice.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.client.Icon;
import com.landavia.westerndoctorservice.client.SelectDoctorActivity;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.Clinical;
import com.landavia.westerndoctorservice.model.Department;
import com.landavia.westerndoctorservice.model.Hospital;
import com.landavia.westerndoctorservice.swipeView.ChoiceAdapter;
import com.landavia.westerndoctorservice.swipeView.ChoiceListView;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onChoiceSelectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends SwipeBackActivity implements
		NetworkListener, View.OnClickListener, Icon.onLoadLocalImageListener,
		ImageLoaderListener {
	/**
	 * Request ids sent with each LandaviaApi call and handed back as the id in onDao, onComplete
	 * and onError, so one listener can tell the calls apart; SELECT_DOCTOR is instead an activity
	 * request code.
	 */
	private static final int SENDSMSCODE = 4;
	private static final int NETWORK_REGISTER = 1;
	private static final int NETWORK_USER_INFO = 2;
	private static final int HOSPITALLIST = 3;
	private static final int SELECT_DOCTOR = 512;
	private static final int DEPARTMENTLIST = 13363;
	private static final int CLINICALLIST = 135969;
	/**
	 * Snapshots of the form, refreshed at the start of every onClick; scode and sdepartment hold
	 * the ids of the chosen title and department, not their display text.
	 */
	private String sname;
	private String spwd;
	private String spwd_two;
	private String sphone;
	private String scode;
	private String sdepartment;
	/**
	 * Local file paths of the avatar and the qualification picture; they are saved and restored
	 * across instance state so a recreated activity can still submit them.
	 */
	private String path;
	private String pathqual;
	private String ssys;
	private String shosiptal = "";
	private EditText et_regi_name;
	private EditText et_regi_pwd;
	private EditText et_regi_pwd_two;
	private EditText et_regi_phone;
	private TextView et_regi_clinical;
	private TextView et_regi_department;
	private TextView et_regi_hosiptal;
	private TextView et_regi_hosiptal_address;
	//邀请人
	private EditText et_regi_referrer;
	// 个人基本信息
	private ImageView regi_user_icon, qualification_icon;
	private Icon myIcon;
	private Button btn_register;
	ToolBar bar;
	/**
	 * Empty until a hospital is chosen, and an empty string is what gets submitted if none is
	 * picked.
	 */
	private String hospital_id = "";
	/**
	 * These stay null until the matching list request returns, so a non-null list doubles as a
	 * cache that lets the picker open without another request.
	 */
	private List<Clinical> clinicaltypes = null;
	private List<Department> departmentType = null;
	private List<Hospital> hospitalType = null;
	/**
	 * SelectDialog reads this in its constructor, in showDialog and in onChangeSelection, so it
	 * must keep the same value from opening a picker until a choice is made.
	 */
	private int types = 1;// 选中的作为标志    3.医生分类 2.职称 4.科室 5.所属医院

	private Button getyanzhengma;
	private TextView et_regi_sys;
	private EditText yanzhengma;
	private List<String> doctorType = null;
	private int sys = 1;
	/**
	 * A new Timer is created for each SMS request and is cancelled and set to null when the
	 * countdown reaches zero.
	 */
	Timer timer;

	/**
	 * Seconds left before the SMS button is enabled again; the handler resets it to 180 at zero.
	 */
	int time = 180;
	/**
	 * 0 routes a picked image to the avatar and 1 routes it to the qualification picture; it is
	 * set just before the picker opens.
	 */
	int flag = 0;
	/**
	 * The Timer runs on its own thread and cannot touch views, so it posts what=1 once a second
	 * and this handler updates the button on the thread that created it. Starting from 180, the
	 * first tick shows 179; on the 180th tick time reaches 0, so the button is restored and the
	 * timer stopped.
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
					break;
				}
				getyanzhengma.setText(time + "秒后超时");
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the form first opens.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_register);
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
			pathqual = savedInstanceState.getString("pathqual");
		}
		// The listener must be set before openLocalImage, because the chosen file comes back
		// through updateBitmap on this activity.
		myIcon = new Icon(this);
		myIcon.setListener(this);
		// init must run first, because initData attaches listeners to the views that init looks
		// up.
		init();
		initData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
		outState.putString("pathqual", pathqual);

	}

	/**
	 * Initialize views
	 */
	private void init() {
		et_regi_sys=(TextView) findViewById(R.id.et_regi_sys);
		et_regi_referrer=(EditText) findViewById(R.id.et_regi_referrer);
		et_regi_hosiptal = (TextView) findViewById(R.id.et_regi_hosiptal);
		et_regi_hosiptal_address = (TextView) findViewById(R.id.et_regi_hosiptal_address);
		btn_register = (Button) findViewById(R.id.btn_register);
		// 个人信息
		regi_user_icon = (ImageView) findViewById(R.id.regi_user_icon);
		et_regi_name = (EditText) findViewById(R.id.et_regi_name);
		et_regi_pwd = (EditText) findViewById(R.id.et_regi_pwd);
		et_regi_pwd_two = (EditText) findViewById(R.id.et_regi_pwd_two);
		et_regi_phone = (EditText) findViewById(R.id.et_regi_phone);
		et_regi_clinical = (TextView) findViewById(R.id.et_regi_clinical);
		et_regi_department = (TextView) findViewById(R.id.et_regi_department);
		// 资质证明
		qualification_icon = (ImageView) findViewById(R.id.qualification_icon);
		qualification_icon.setOnClickListener(this);
		bar = (ToolBar) findViewById(R.id.register_bar);
		bar.setBackListener(new onBackListener() {

			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(
						RegisterActivity.this);
			}

		});
		yanzhengma = (EditText) findViewById(R.id.yanzhengma);
		getyanzhengma = (Button) findViewById(R.id.getyanzhengma);
		// Checks the phone number, requests the SMS code and starts the countdown, disabling the
		// button so a second request cannot be sent while the countdown runs.
		getyanzhengma.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sphone = et_regi_phone.getText().toString();
				if (TextUtils.isEmpty(sphone)) {
					makeToast("请输入手机号码");
					return;
				}
				if (isMobileNO(sphone)) {
					LandaviaApi.sendSmsCode(sphone, RegisterActivity.this,
							SENDSMSCODE);
					getyanzhengma.setClickable(false);
					timer = new Timer(true);
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					};
					// The first tick comes one second after the request, and then one arrives
					// every second.
					timer.schedule(task, 1000, 1000);
				} else {
					makeToast("请输入正确的手机号码");
				}
			}
		});
	}

	/**
	 * Initialize data
	 */
	private void initData() {
		btn_register.setOnClickListener(this);
		regi_user_icon.setOnClickListener(this);
		// Register starts disabled; onclick enables it once every required field is filled.
		btn_register.setClickable(false);
		btn_register.setFocusable(false);
		// 编辑框输入文本,注册按钮变为可用状态
		et_regi_name.addTextChangedListener(textWatcher);
		yanzhengma.addTextChangedListener(textWatcher);
		et_regi_pwd.addTextChangedListener(textWatcher);
		et_regi_pwd_two.addTextChangedListener(textWatcher);
		et_regi_phone.addTextChangedListener(textWatcher);
		// TextViews filled by the pickers are watched as well, so a selection alone can enable the
		// button.
		et_regi_sys.addTextChangedListener(textWatcher);
		et_regi_clinical.addTextChangedListener(textWatcher);
		et_regi_department.addTextChangedListener(textWatcher);

		findViewById(R.id.ll_regi_clinical).setOnClickListener(this);
		findViewById(R.id.ll_regi_department).setOnClickListener(this);
		findViewById(R.id.ll_regi_sys).setOnClickListener(this);
		findViewById(R.id.ll_regi_hosiptal).setOnClickListener(this);
		findViewById(R.id.layout_referrer).setOnClickListener(this);
		findViewById(R.id.ll_regi_hosiptal_address).setOnClickListener(this);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			onclick();
		}
	};

	/**
	 * Enables the button only when all seven watched fields are non-empty; the first empty field
	 * found disables it. The referrer, hospital and pictures are not needed to enable it and are
	 * checked only on submit.
	 */
	public void onclick() {
		if (et_regi_name.getText().toString().equals("")) {
			change();
		} else if (yanzhengma.getText().toString().equals("")) {
			change();
		} else if (et_regi_pwd.getText().toString().equals("")) {
			change();
		} else if (et_regi_pwd_two.getText().toString().equals("")) {
			change();
		} else if (et_regi_phone.getText().toString().equals("")) {
			change();
		} else if (et_regi_department.getText().toString().equals("")) {
			change();
		} else if (et_regi_clinical.getText().toString().equals("")) {
			change();
		} else {
			btn_register.setClickable(true);
			btn_register.setFocusable(true);
			btn_register.setBackgroundResource(R.drawable.btn_bg);
		}
	}

	/**
	 * Disables the button and greys it out.
	 */
	private void change() {
		btn_register.setClickable(false);
		btn_register.setFocusable(false);
		btn_register.setBackgroundResource(R.color.view);
	}

	/**
	 * A fresh instance is built for each opening, acting as both the list adapter and the
	 * selection listener.
	 */
	public class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private ChoiceListView choiceListView;
		// 选择框的内容
		private List<String> selectData = new ArrayList<String>();

		public SelectDialog(Context context) {
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			// 初始化Adapter
			if (types == 2) {
				for (Clinical type : clinicaltypes) {
					selectData.add(type.getTitle_name());
				}
			} else if (types == 4) {
				for (Department type : departmentType) {
					selectData.add(type.getTitle_name());
				}
			} else if (types == 5) {
				for (Hospital type : hospitalType) {
					selectData.add(type.getTitle_name());
				}
			} else {
				selectData.add("中医");
				selectData.add("西医");
			}

		}

		@Override
		public void onChangeSelection(int selection) {
			choiceListView.dismissDialog();
			if (types == 2) {
				et_regi_clinical.setText(getItem(selection));
				// Stores the model id for submission, while the visible text is only for display.
				scode = clinicaltypes.get(selection).getId();
			} else if (types == 4) {
				et_regi_department.setText(getItem(selection));
				sdepartment = departmentType.get(selection).getId();
			} else if (types == 5) {
				et_regi_hosiptal.setText(getItem(selection));
				hospital_id = hospitalType.get(selection).getId();
			} else {
				// Only the text is set; onClick reads it back into ssys.
				et_regi_sys.setText(getItem(selection));
			}
		}

		public void showDialog() {
			if (types == 2) {
				choiceListView.showDialog("选择职称", 0,
						this, this);
			} else if (types == 4) {
				choiceListView.showDialog(
						"选择科室", 0, this, this);
			} else if (types == 5) {
				choiceListView.showDialog("选择医院",
						0, this, this);
			} else {
				choiceListView.showDialog("选择医生分类", 0,
						this, this);
			}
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

	/**
	 * Hide keyboard
	 */
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Show a long toast
	 * 
	 * @param text the message to show
	 */
	private void makeToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/*****
	 * 验证手机号码
	 * 
	 * @param mobiles the number to check
	 * @return true if it is 11 digits starting with 1
	 */
	private boolean isMobileNO(String mobiles) {
		// matches() needs the whole string to fit, so 12345678901 passes, while a 10-digit number
		// or one with a leading plus sign fails.
		Pattern p = Pattern.compile("(1)\\d{10}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	public void onClick(View v) {
		// Every click reads the fields, whichever view was tapped, so the register branch always
		// sees the current values.
		sname = et_regi_name.getText().toString();
		spwd = et_regi_pwd.getText().toString();
		spwd_two = et_regi_pwd_two.getText().toString();
		sphone = et_regi_phone.getText().toString();
		ssys=et_regi_sys.getText().toString();
		switch (v.getId()) {
		case R.id.ll_regi_sys:
			types = 3;
					dialog = new SelectDialog(this);
					dialog.showDialog();
			break;
		case R.id.ll_regi_department:// 选择科别
			types = 4;
			// If the list is cached, the picker opens at once; otherwise progress dialog 15 is
			// shown and onComplete opens the picker when the response arrives.
			if (departmentType != null) {
				dialog = new SelectDialog(this);
				dialog.showDialog();
			} else {
				showDialog(15);
				LandaviaApi.departmentList(DEPARTMENTLIST, this);
			}
			break;
		case R.id.ll_regi_hosiptal_address:// 选择地址
			// The picked hospital comes back in onActivityResult under SELECT_DOCTOR.
			Intent intent = new Intent(this, SelectDoctorActivity.class);
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, SELECT_DOCTOR);
			break;
		case R.id.ll_regi_hosiptal:// 选择医院
			types = 5;
			if (hospitalType != null) {
				dialog = new SelectDialog(this);
				dialog.showDialog();
			} else {
				showDialog(15);
				LandaviaApi.hospitalList(HOSPITALLIST, this);
			}
			break;
		case R.id.ll_regi_clinical:// 选择职称
			types = 2;
			if (clinicaltypes != null) {
				dialog = new SelectDialog(this);
				dialog.showDialog();
			} else {
				showDialog(15);
				LandaviaApi.clinicalList(CLINICALLIST, this);
			}
			break;
		// Checks run in order, and the first failure shows a toast and stops the submit.
		case R.id.btn_register:
			String verifycode = yanzhengma.getText().toString();
			if (TextUtils.isEmpty(verifycode)) {
				makeToast("请输入验证码");
				return;
			}
			if (sname.equals("")) {
				makeToast("姓名不能为空");
				break;
			} else if (spwd.length() < 6) {
				makeToast("密码不能小于6位,高于16位");
				break;
			} else if (spwd_two.equals("")) {
				makeToast("请输入重复密码");
				break;
			} else if (!spwd.equals(spwd_two)) {
				makeToast("两次输入的密码不一致");
				break;
			} else if (!isMobileNO(sphone)) {
				makeToast("请输入正确的手机号码");
				break;
			} else if (sdepartment.equals("")) {
				makeToast("请选择科室");
				break;
			} else if (scode.equals("")) {
				makeToast("请选择职称");
				break;
			} else if (!TextUtils.isEmpty(et_regi_referrer.getText().toString())&&!isMobileNO(et_regi_referrer.getText().toString())) {
				makeToast("请输入正确的推荐人手机号码");
				break;
			} else if (TextUtils.isEmpty(pathqual)) {
				makeToast("请上传医生资格职业证书");
				break;
			}
			showDialog(15);
			LandaviaApi.userRegister(path, sname, spwd, sphone, hospital_id,
					sdepartment, scode, et_regi_referrer.getText().toString(), verifycode, pathqual, NETWORK_REGISTER,
					this);
			break;
		case R.id.regi_user_icon:// 选择图片
			// flag has to be set before the picker opens, because the image callbacks read it to
			// pick their target.
			flag = 0;
			myIcon.openLocalImage();
			break;
		case R.id.qualification_icon:// 资格证
			flag = 1;
			myIcon.openLocalImage();
			break;
		default:
			break;
		}
	}

	private SelectDialog dialog = null;

	@Override
	public void onError(int id, int code, String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		removeDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case DEPARTMENTLIST:
			departmentType = JsonToModel.getDepartmentList(data);
			break;
		case CLINICALLIST:
			clinicaltypes = JsonToModel.getClinicalList(data);
			break;
		case HOSPITALLIST:
			hospitalType = JsonToModel.getHospitalList(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		// The progress dialog is removed for every request id before the result is handled.
		removeDialog(15);
		switch (id) {
		case DEPARTMENTLIST:
			// The picker opens only if a list was actually stored, using the types value current
			// at this moment.
			if (departmentType != null) {
				dialog = new SelectDialog(this);
				dialog.showDialog();
			}
			break;
		case CLINICALLIST:
			if (clinicaltypes != null) {
				dialog = new SelectDialog(this);
				dialog.showDialog();
			}
			break;
		case HOSPITALLIST:
			if (hospitalType != null) {
				dialog = new SelectDialog(this);
				dialog.showDialog();
			}
			break;
		case NETWORK_REGISTER:
			if (id == NETWORK_REGISTER) {
				// On success, the phone number and password go back to the calling activity with
				// result code 2, and this screen closes.
				Intent intent = new Intent();
				intent.putExtra("content", sphone);
				intent.putExtra("pwd", spwd);
				intent.setClass(this, LoginActivity.class);
				setResult(2, intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so cancelled pickers leave the form unchanged.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			// image picker results handled by Icon
			case 65280:
			case 65281:
			case 65282:
				myIcon.result(requestCode, data);
				break;
			case SELECT_DOCTOR:
					// The id from the address picker is the hospital value passed to userRegister,
					// as is the one from the hospital dialog: the last one chosen is sent.
					String hospital_name=data.getStringExtra("hospital_name");
					 hospital_id=data.getStringExtra("hospital_id");
					et_regi_hosiptal_address.setText(hospital_name);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		// The corner radius is the larger of the two sides, so a 200x300 bitmap gets a radius of
		// 300.
		if (flag == 0) {
			if (regi_user_icon != null) {
				regi_user_icon.setImageBitmap(BitmapUtils.toRoundCorner(
						imageBitmap,
						Math.max(imageBitmap.getHeight(),
								imageBitmap.getWidth())));
			}
		} else if (flag == 1) {
			if (qualification_icon != null) {
				qualification_icon.setImageBitmap(BitmapUtils.toRoundCorner(
						imageBitmap,
						Math.max(imageBitmap.getHeight(),
								imageBitmap.getWidth())));
			}
		}
	}

	@Override
	public void updateBitmap(Bitmap bitmap, String filePath) {
		// The picture is decoded again from filePath rather than using the bitmap passed in, and
		// the path is stored only after the view is updated, so if any step throws, the previous
		// path is kept.
		if (flag == 0) {
			try {
				regi_user_icon.setImageBitmap(null);
				Bitmap bm = BitmapFactory.decodeFile(filePath);
				regi_user_icon.setImageBitmap(BitmapUtils.toRoundCorner(bm, 0));
				path = filePath;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (flag == 1) {
			try {
				qualification_icon.setImageBitmap(null);
				Bitmap bm = BitmapFactory.decodeFile(filePath);
				qualification_icon
						.setImageBitmap(BitmapUtils.toRoundCorner(bm, 0));
				pathqual = filePath;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
