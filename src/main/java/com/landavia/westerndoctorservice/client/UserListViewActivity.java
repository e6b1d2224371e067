/*
 * Shows a doctor's users split into tabs: each RadioGroup tab swaps in a new DoctorUsersFragment
 * whose arguments carry a numeric userType, and the fragment reports a count back through
 * getNumber, which writes it into the toolbar title. The look of the tabs (underlined label,
 * selected colour) is set by hand on every change. The toolbar's function button opens a popup of
 * four add screens, all started with one request code, and their result string is mapped in
 * onActivityResult to a tab check that reloads the list through onCheckedChanged. An optional
 * "cid" extra makes the first list the 会员用户 one (userType 4) and goes only to that first fragment.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

/**
 * Implements three callbacks: tab changes from the RadioGroup, count reports from the fragment,
 * and taps on the toolbar's function button.
 */
public class UserListViewActivity extends SwipeBackActivity implements
		RadioGroup.OnCheckedChangeListener, DoctorUsersFragment.OnGetNumber, onFunctionListener {

	public static final int NOTIFYDATASETCHANGED = 2;

	private ToolBar bar;

	private RadioGroup radioGroupUser;
	private RadioButton radioUser;
	private RadioButton radioDevice;
	private RadioButton radioExperience;
	private RadioButton radioVip;
	private RadioButton radioSubscribe;
	private RadioButton radioTarget;

	/**
	 * List type for the first fragment only: 1 by default, 4 when a cid extra is present. Later
	 * tabs put their own number straight into the bundle.
	 */
	private int userType = 1;

	/**
	 * Holds the popup most recently opened from the toolbar. The click handlers below set it to
	 * null once they dismiss it.
	 */
	PopupWindow popupWindow;

	View popupWindow_view;

	public static PullToRefreshListView listView;

	/**
	 * Request code shared by all four add screens. onActivityResult handles results only under
	 * this code.
	 */
	private final int USER_INFO = 10;

	/**
	 * Stays empty unless the launching intent carries a non-empty cid.
	 */
	private String cid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_user);

		UIInit();

	}

	/**
	 * Binds the views and listeners, then loads the first list. Nothing here calls check, so
	 * onCheckedChanged does not run at startup. The starting tab look is painted by hand below,
	 * and the title is left for getNumber to fill.
	 */
	private void UIInit() {

		radioGroupUser = (RadioGroup) findViewById(R.id.radiogroup_list);
		
		radioGroupUser.setOnCheckedChangeListener(this);

		bar = (ToolBar) this.findViewById(R.id.info_bar);
		bar.setBackListener(new onBackListener() {

			@Override
			public void onToolbarBackClick() {
				UserListViewActivity.this.finish();
			}
		});

		// Shows the add icon on the toolbar. Tapping it calls onToolbarFunctionClick through the
		// listener set next.
		bar.setFunctionDisplayable(true);
		bar.setFunctionImage(R.drawable.icon_add);
		bar.setFunctionListener(this);

		radioUser = (RadioButton) findViewById(R.id.radio_user);
		radioDevice = (RadioButton) findViewById(R.id.radio_device);
		radioExperience = (RadioButton) findViewById(R.id.radio_experience);
		radioVip = (RadioButton) findViewById(R.id.radio_vip);
		radioSubscribe = (RadioButton) findViewById(R.id.radio_subscribe);
		radioTarget = (RadioButton) findViewById(R.id.radio_target);

		// These buttons start hidden.
		radioSubscribe.setVisibility(View.GONE);
		radioTarget.setVisibility(View.GONE);

		// TextUtils.isEmpty treats null and "" alike, so a missing or empty cid takes the else
		// branch and keeps userType 1.
		if (getIntent().getExtras() != null
				&& !TextUtils.isEmpty((CharSequence) getIntent().getExtras().get(
						"cid"))) {
			cid = (String) getIntent().getExtras().get("cid");

			radioTarget.setText("目标用户");
			radioDevice.setText("设备用户");
			radioVip.setText(Html.fromHtml("<u>会员用户</u>"));
			radioSubscribe.setText("预约用户");
			radioUser.setText("注册用户");

			//默认选中会员用户
			radioUser.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioDevice.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioExperience.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioVip.setTextColor(getResources().getColor(
					R.color.userList_text_color_selected));
			radioSubscribe.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioTarget.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));

			// Same number the radio_vip tab sends, so getNumber later titles the toolbar 会员用户.
			userType = 4;
			
		} else {

			radioTarget.setText("目标用户");
			radioDevice.setText("设备用户");
			radioVip.setText("会员用户");
			radioSubscribe.setText("预约用户");

			// Only the label is underlined here; this branch sets no text colours.
			radioUser.setText(Html.fromHtml("<u>注册用户</u>"));
			
		}

		// The fragment reads its list type and cid from these arguments.
		Bundle args = new Bundle();
		args.putInt("userType", userType);

		args.putString("cid", cid);
		Fragment fr = new DoctorUsersFragment();
		fr.setArguments(args);
		changeFragment(fr);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Cancelled or failed results are ignored, and of the request codes only USER_INFO is
		// handled.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case USER_INFO:
					
				String UserTypeList = data.getStringExtra("UserTypeList");
				
				// These result codes are not the userType numbers sent to the fragment. For
				// example, "1" selects radio_experience, the visible 目标用户 tab (userType 3).
				if(UserTypeList.equals("1")){
					// RadioGroup.check does nothing when the id is already checked. In that case
					// onCheckedChanged does not fire and the list is not reloaded.
					radioGroupUser.check(R.id.radio_experience);
				}else if(UserTypeList.equals("2")){
					radioGroupUser.check(R.id.radio_user);
				}else if(UserTypeList.equals("3")){
					radioGroupUser.check(R.id.radio_device);
				}else if(UserTypeList.equals("4")){
					radioGroupUser.check(R.id.radio_vip);
				}
				
				// Any other UserTypeList value leaves the current tab as it is.
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Each call replaces whatever fragment sits in showDoctorUsers, so only one list is live at a
	 * time. commitAllowingStateLoss lets this run after the state is saved, for example when a tab
	 * is checked from onActivityResult, where a plain commit() would throw IllegalStateException.
	 */
	private void changeFragment(Fragment targetFragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.showDoctorUsers, targetFragment)
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commitAllowingStateLoss();
	}



	/**
	 * 返回键响应
	 */
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// The application-level finishActivity runs first, and the key is still passed on to the
		// superclass afterwards.
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			LandaviaApplication.getInstance().finishActivity(this);
		}
		return super.onKeyDown(keyCoder, event);
	}

	/**
	 * Rebuilds the whole tab strip for the checked id. Every label is reset to plain text with the
	 * checked one underlined through Html.fromHtml, every colour is reset, and a fresh fragment
	 * replaces the old one. Only userType goes into this bundle, so cid is not passed on tab
	 * changes.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		Fragment fr = new DoctorUsersFragment();
		Bundle args = new Bundle();
		switch (checkedId) {
		case R.id.radio_target:
			// 目标用户

			radioUser.setText("注册用户");

			radioDevice.setText("设备用户");

			radioExperience.setText("目标用户");

			radioVip.setText("会员用户");

			radioSubscribe.setText("预约用户");

			radioTarget.setText(Html.fromHtml("<u>目标用户</u>"));

			// The count shows as (--) until the new fragment calls getNumber with the real number.
			bar.setTitle("目标用户" + "(--)");

			radioUser.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioDevice.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioExperience.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioVip.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioSubscribe.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioTarget.setTextColor(getResources().getColor(
					R.color.userList_text_color_selected));

			// getNumber gives type 6 the same 目标用户 title as type 3.
			args.putInt("userType", 6);
			break;
		// radio_experience is labelled 目标用户 everywhere in this class, so this case and
		// radio_target both produce that title.
		case R.id.radio_experience:
			// 体验用户

			radioUser.setText("注册用户");

			radioDevice.setText("设备用户");

			radioExperience.setText(Html.fromHtml("<u>目标用户</u>"));

			radioVip.setText("会员用户");

			radioSubscribe.setText("预约用户");

			radioTarget.setText("目标用户");

			bar.setTitle("目标用户" + "(--)");

			radioUser.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioDevice.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioExperience.setTextColor(getResources().getColor(
					R.color.userList_text_color_selected));
			radioVip.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioSubscribe.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioTarget.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));

			args.putInt("userType", 3);
			break;
		case R.id.radio_user:
			// 注册用户

			radioUser.setText(Html.fromHtml("<u>注册用户</u>"));

			radioDevice.setText("设备用户");

			radioExperience.setText("目标用户");

			radioVip.setText("会员用户");

			radioSubscribe.setText("预约用户");

			radioTarget.setText("目标用户");

			bar.setTitle("注册用户" + "(--)");

			radioUser.setTextColor(getResources().getColor(
					R.color.userList_text_color_selected));
			radioDevice.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioExperience.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioVip.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioSubscribe.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioTarget.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));

			args.putInt("userType", 1);
			break;
		case R.id.radio_device:
			// 设备用户

			radioUser.setText("注册用户");

			radioDevice.setText(Html.fromHtml("<u>设备用户</u>"));

			radioExperience.setText("目标用户");

			radioVip.setText("会员用户");

			radioSubscribe.setText("预约用户");

			radioTarget.setText("目标用户");

			bar.setTitle("设备用户" + "(--)");

			radioUser.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioDevice.setTextColor(getResources().getColor(
					R.color.userList_text_color_selected));
			radioExperience.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioVip.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioSubscribe.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioTarget.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			
			args.putInt("userType", 2);
			break;
		case R.id.radio_vip:
			// 会员用户

			radioUser.setText("注册用户");

			radioDevice.setText("设备用户");

			radioExperience.setText("目标用户");

			radioVip.setText(Html.fromHtml("<u>会员用户</u>"));

			radioSubscribe.setText("预约用户");

			radioTarget.setText("目标用户");

			bar.setTitle("会员用户" + "(--)");

			radioUser.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioDevice.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioExperience.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioVip.setTextColor(getResources().getColor(
					R.color.userList_text_color_selected));
			radioSubscribe.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioTarget.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));

			args.putInt("userType", 4);
			break;
		case R.id.radio_subscribe:
			// 预约用户

			radioUser.setText("注册用户");

			radioDevice.setText("设备用户");

			radioExperience.setText("目标用户");

			radioVip.setText("会员用户");

			radioSubscribe.setText(Html.fromHtml("<u>预约用户</u>"));

			radioTarget.setText("目标用户");

			bar.setTitle("预约用户" + "(--)");

			radioUser.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioDevice.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioExperience.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioVip.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));
			radioSubscribe.setTextColor(getResources().getColor(
					R.color.userList_text_color_selected));
			radioTarget.setTextColor(getResources().getColor(
					R.color.userList_text_color_select));

			args.putInt("userType", 5);
			break;
		// Any other id, such as -1 when the group is cleared, still falls through to a new
		// fragment whose bundle has no userType.
		default:
			break;
		}

		fr.setArguments(args);
		changeFragment(fr);

	}

	/**
	 * Called by DoctorUsersFragment with the count as text and the type it was built with. For
	 * example, type 2 and "15" give the title 设备用户(15). Types outside 1 to 6 leave the title
	 * unchanged.
	 */
	@Override
	public void getNumber(String number, int type) {
		switch (type) {
		case 1:
			// 注册用户数量
			bar.setTitle("注册用户" + "(" + number + ")");
			break;
		case 2:
			// 设备用户数量
			bar.setTitle("设备用户" + "(" + number + ")");
			break;
		case 3:
			// 目标用户数量
			bar.setTitle("目标用户" + "(" + number + ")");
			break;
		case 4:
			// 会员用户数量
			bar.setTitle("会员用户" + "(" + number + ")");
			break;
		case 5:
			// 预约用户数量
			bar.setTitle("预约用户" +"(" + number + ")");
			break;
		case 6:
			// 目标用户数量
			bar.setTitle("目标用户" + "(" + number + ")");
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates a new view and builds a new PopupWindow on every tap, and the field then points at
	 * the newest one. Each dismiss path below sets it to null, so repeated checks find nothing to
	 * close.
	 */
	@Override
	public void onToolbarFunctionClick() {
				
		popupWindow_view = getLayoutInflater().inflate(R.layout.popupmenu, null,
				false);
		// WRAP_CONTENT for both dimensions. Focusable true lets the popup take touches and
		// the back key. It is placed 10 px from the right and 150 px from the top.
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.showAtLocation(bar, Gravity.TOP | Gravity.RIGHT, 10, 150);

		// A touch that reaches the popup's root view closes it. Returning false leaves the event
		// unconsumed.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		// All four entries open different add screens under the same USER_INFO code, so
		// onActivityResult tells their results apart only by the UserTypeList extra.
		TextView open_target = (TextView) popupWindow_view
				.findViewById(R.id.open_target);
		TextView open_regi = (TextView) popupWindow_view
				.findViewById(R.id.open_regi);
		TextView open_device = (TextView) popupWindow_view
				.findViewById(R.id.open_device);
		TextView open_vip = (TextView) popupWindow_view
				.findViewById(R.id.open_vip);

		open_target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserListViewActivity.this,
						UserTargetAddActivity.class);
				// Uses USER_INFO as the request code, the only one onActivityResult acts on.
				LandaviaApplication.getInstance().startActivityForResult(
						UserListViewActivity.this, intent, USER_INFO);
				// Closed after the screen is started, then set to null so the root touch
				// listener's check finds no popup to dismiss.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

		open_regi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserListViewActivity.this,
						UserRegisterAddActivity.class);
				// Same flow as the entry above, but opens the registration add screen.
				LandaviaApplication.getInstance().startActivityForResult(
						UserListViewActivity.this, intent, USER_INFO);
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

		open_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserListViewActivity.this,
						UserDeviceAddActivity.class);
				// Same flow, opening the device add screen.
				LandaviaApplication.getInstance().startActivityForResult(
						UserListViewActivity.this, intent, USER_INFO);
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

		open_vip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserListViewActivity.this,
						UserVIPAddActivity.class);
				// Same flow, opening the VIP add screen.
				LandaviaApplication.getInstance().startActivityForResult(
						UserListViewActivity.this, intent, USER_INFO);
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

	}

}
