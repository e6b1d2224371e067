/*
 * Hosts the home screen: a content area holding two fragments switched by radio buttons, plus a
 * ResideMenu with a left navigation panel and a right profile panel. onCreate builds the menu,
 * wires the views and shows DoctorMainFragment. onResume and opening the right panel request user
 * info; the reply is parsed in onDao and drawn in onComplete, which may start an avatar download
 * that ends in onImageLoadComplete. Opening the left panel fetches the unread-message count the
 * same way. Menu and dialog buttons go through onClick to open other screens, and the back key and
 * logout button go through managed dialogs.
 */
package com.landavia.westerndoctorservice.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.article.ArticleActivity;
import com.landavia.westerndoctorservice.client.GreenDoctorActivity;
import com.landavia.westerndoctorservice.client.IndexWebView;
import com.landavia.westerndoctorservice.client.MyOrganizationActivity;
import com.landavia.westerndoctorservice.client.OrderActivity;
import com.landavia.westerndoctorservice.client.UserListViewActivity;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.info.ScanCodeActivity;
import com.landavia.westerndoctorservice.info.UpdateInfoInfoActivity;
import com.landavia.westerndoctorservice.info.UpdatePwdActivity;
import com.landavia.westerndoctorservice.login.LoginActivity;
import com.landavia.westerndoctorservice.login.WebviewActivity;
import com.landavia.westerndoctorservice.model.MessageCount;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserInfoModel;
import com.landavia.westerndoctorservice.serviceonline.OnLineHelpActivity;
import com.landavia.westerndoctorservice.swipeView.ResideMenu;
import com.landavia.westerndoctorservice.util.BadgeView;
import com.landavia.westerndoctorservice.util.SharePrefenceUtil;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,NetworkListener,ImageLoaderListener {
	private RadioGroup product;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private ShopsFragment shopsFragment;
	private DoctorMainFragment doctorMainFragment;
	private final int DEFAULT_FLAG_PAGE_FRIEND = 0;  
	private final int DEFAULT_FLAG_PAGE_DOCTOR = 1;
	private final int DEFAULT_FLAG_PAGE_CODE = 2;
	/**
	 * Passed as change_flag in the fragment arguments; both paths that create DoctorMainFragment
	 * use ACCESS_SELFDOCTOR_FLAG.
	 */
	public int ACCESS_FRIENDS_FLAG = 1;
	public int ACCESS_SELFDOCTOR_FLAG = 2;
	public int ACCESS_CODE_FLAG = 3;
	private RadioGroup showGroup_titleGroup;
	public ResideMenu resideMenu;
	private View menuView;
	private View rightMenuView;
	private View mainViewTitles;
	private TextView mName;
	private TextView mCode;
	private TextView user_address;
	private ImageView mIcon;
	private TextView open_doc;
	private ImageView pri_doc;
	private Button mCancel;
	/**
	 * Assigned the live instance in onCreate so other classes can reach this activity; the shown
	 * code never clears it, so it keeps the most recently created instance.
	 */
	public static MainActivity mainactivity;
	/**
	 * Ids for showDialog and onCreateDialog; removeDialog with the same id drops the cached
	 * dialog, so the next showDialog builds it again.
	 */
	private static final int LOGOUT_DIALOG = 0x432;
	private static final int OUT_DIALOG = 0x433;
	private SharePrefenceUtil spPrefenceUtil;
	/**
	 * Request ids passed to LandaviaApi calls; onDao and onComplete switch on them to tell the
	 * replies apart.
	 */
	private final int Nework_Logout = 3;
	private final int Nework_User_Info = 0x101;
	private final int Nework_User_Icon = 0x102;
	private final int Nework_MESSAGE_READ = 0x102;
	private BadgeView read_img;
	/**
	 * Latest parsed profile, null until the first user-info reply arrives, which is why open_doc
	 * clicks check it first.
	 */
	private UserInfoModel userInfoModel;
	private MessageCount count;
	private RadioButton tv_shops;
	private RadioButton tv_vip;
	private TextView title_user_nameText;
	private TextView showDoctorMessageText;
	/**
	 * Half the larger side of the last downloaded avatar, the same value used as its corner
	 * radius.
	 */
	private int headImgSize = 0;
	public boolean isPushFlag = false;
	public boolean isRefresh = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setUpMenu, which looks up the title-bar buttons and
		// pri_doc from the activity's content.
		setContentView(R.layout.activity_main);
		
		setUpMenu();

		spPrefenceUtil = new SharePrefenceUtil(this,getSharedPreferences("config", Context.MODE_PRIVATE));
		fragmentManager = getSupportFragmentManager();
		mainViewTitles = (LinearLayout) findViewById(R.id.show_main_titles);
		showGroup_titleGroup = (RadioGroup) mainViewTitles.findViewById(R.id.showGroup_title);
		showGroup_titleGroup.setOnCheckedChangeListener(this);
		product = (RadioGroup) findViewById(R.id.product);
		product.setOnCheckedChangeListener(this);
		tv_shops = (RadioButton) findViewById(R.id.tv_shops);
		tv_vip = (RadioButton) findViewById(R.id.tv_vip);
		title_user_nameText = (TextView) findViewById(R.id.title_user_name);
		showDoctorMessageText = (TextView) findViewById(R.id.showDoctorMessage);
		mIcon = (ImageView) findViewById(R.id.user_icon);
		mainactivity = this;
		
		// The first fragment is placed with replace, not through onCheckedChanged, so
		// doctorMainFragment is already non-null when tv_vip is checked later and is only shown
		// again.
		Bundle args = new Bundle();
		args.putInt("showTime", 1);
		args.putInt("change_flag",ACCESS_SELFDOCTOR_FLAG);
		doctorMainFragment = new DoctorMainFragment();
		doctorMainFragment.setArguments(args);
		changeFragment(doctorMainFragment);
		// Starts the JPush client so this device can receive push messages.
		JPushInterface.init(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetches the profile again on every return to this screen, so edits made in other
		// activities show up here.
		LandaviaApi.getUserInfo(Nework_User_Info, this);
	}
	
	/**
	 * Hides every fragment that exists so only the one chosen next is visible; hiding instead of
	 * removing keeps each fragment and its state alive.
	 */
	private void hideFragment(FragmentTransaction transaction) {
		if (shopsFragment != null) {
			transaction.hide(shopsFragment);
		}
		if(doctorMainFragment!=null){
			transaction.hide(doctorMainFragment);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both RadioGroups share this listener; an id that matches neither case still hides both
		// fragments and commits.
		transaction = fragmentManager.beginTransaction();
		// 隐藏所有的Fragment
		hideFragment(transaction);
		Bundle args = new Bundle();
		switch (checkedId) {
		case R.id.tv_shops:
			tv_shops.setTextColor(getResources().getColor(R.color.font_black));
			tv_vip.setTextColor(getResources().getColor(R.color.font_gray));
			// Created on first selection with empty arguments and added to showAllViews; later
			// selections only show it again.
			if (shopsFragment == null) {
				shopsFragment = new ShopsFragment();
				shopsFragment.setArguments(args);
				transaction.add(R.id.showAllViews, shopsFragment);
			} else {
				transaction.show(shopsFragment);
			}
			break;
		case R.id.tv_vip:
			args.putInt("showTime", 1);
			args.putInt("change_flag",ACCESS_SELFDOCTOR_FLAG);
			tv_vip.setTextColor(getResources().getColor(R.color.font_black));
			tv_shops.setTextColor(getResources().getColor(R.color.font_gray));
			if(doctorMainFragment==null){
				doctorMainFragment = new DoctorMainFragment();
				doctorMainFragment.setArguments(args);
				transaction.add(R.id.showAllViews, doctorMainFragment);
			}else{
				transaction.show(doctorMainFragment);
			}
			break;
		default:
			break;
		}
		transaction.commit();

	}
	
	private void setUpMenu() {
		resideMenu = new ResideMenu(this);
		resideMenu.setMenuListener(new ResideMenu.OnMenuListener() {
			@Override
			public void openMenu() {
				// 0 = left menu, 1 = right menu
				if(resideMenu.getScaleDirection()==0){
					// The left panel holds the unread badge, so its count is refreshed on each
					// open; the right panel shows profile data, so user info is fetched instead.
					LandaviaApi.HaveNewMessage(Nework_MESSAGE_READ, MainActivity.this);
				}else if(resideMenu.getScaleDirection()==1){
					LandaviaApi.getUserInfo(Nework_User_Info, MainActivity.this);
				}
			}
			@Override
			public void closeMenu() {
			}
		});
		resideMenu.setBackground(R.drawable.bg_blank);
		resideMenu.attachToActivity(this);
		resideMenu.setScaleValue(0.5f);

		// Panels are inflated without a parent and given to ResideMenu by side index, 0 for left
		// and 1 for right, the same values getScaleDirection reports.
		menuView = LayoutInflater.from(this).inflate(R.layout.left_layout, null);
		resideMenu.addMenuItem(menuView, 0);

		rightMenuView = LayoutInflater.from(this).inflate(R.layout.right_layout,null);
		mName = (TextView) rightMenuView.findViewById(R.id.user_name);
		mCode = (TextView) rightMenuView.findViewById(R.id.user_code);
		user_address = (TextView) rightMenuView.findViewById(R.id.user_address);
		// user_icon is declared further down, next to onImageLoadComplete, which is its only other
		// use.
		user_icon = (ImageView) rightMenuView.findViewById(R.id.user_icon_message);
		mCancel  = (Button) rightMenuView.findViewById(R.id.btn_cancel_scan);
		mCancel.setOnClickListener(this);
		resideMenu.addMenuItem(rightMenuView, 1);

		this.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);
		this.findViewById(R.id.title_bar_right_menu).setOnClickListener(this);
		menuView.findViewById(R.id.green).setOnClickListener(this);
		menuView.findViewById(R.id.my_customer).setOnClickListener(this);
		menuView.findViewById(R.id.recommend_Doctor).setOnClickListener(this);
		menuView.findViewById(R.id.recommend_Organ).setOnClickListener(this);
		menuView.findViewById(R.id.work).setOnClickListener(this);
		menuView.findViewById(R.id.www).setOnClickListener(this);
		menuView.findViewById(R.id.my_order).setOnClickListener(this);
		menuView.findViewById(R.id.my_statistics).setOnClickListener(this);
		rightMenuView.findViewById(R.id.hpersonal_data_button).setOnClickListener(this);
		rightMenuView.findViewById(R.id.change_password).setOnClickListener(this);
		rightMenuView.findViewById(R.id.scan_code_main).setOnClickListener(this);
		open_doc = (TextView) rightMenuView.findViewById(R.id.open_doc);
		open_doc.setOnClickListener(this);
		// pri_doc comes from the activity layout, not the right panel; onComplete shows or hides
		// it based on is_private.
		pri_doc = (ImageView) findViewById(R.id.pri_doc);
		rightMenuView.findViewById(R.id.advertise).setOnClickListener(this);
		rightMenuView.findViewById(R.id.doc_guide).setOnClickListener(this);
		rightMenuView.findViewById(R.id.user_guide).setOnClickListener(this);
		read_img = (BadgeView) menuView.findViewById(R.id.read_img);
	}

	/**
	 * Every touch is handed to ResideMenu, and its result is returned, so touch handling for the
	 * whole screen depends on it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return resideMenu.dispatchTouchEvent(ev);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_left_menu:
			resideMenu.openMenu(0);
			break;
		case R.id.title_bar_right_menu:
			resideMenu.openMenu(1);
			break;
		// Cancel button of the logout dialog, whose click listener is this activity.
		case R.id.cancel:
			removeDialog(LOGOUT_DIALOG);
			break;
		case R.id.recommend_Doctor:
			Intent in = new Intent(this, OnLineHelpActivity.class);
			LandaviaApplication.getInstance().startActivity(this, in);
			
			break;
		case R.id.www:
			Intent webIntent = new Intent(this, IndexWebView.class);
			LandaviaApplication.getInstance().startActivity(this, webIntent);
			break;
		case R.id.green:
			Intent greenIntent = new Intent(this, GreenDoctorActivity.class);
			LandaviaApplication.getInstance().startActivity(this, greenIntent);
			break;
		case R.id.recommend_Organ:
			
			Intent organizationIntent = new Intent(this, MyOrganizationActivity.class);
			LandaviaApplication.getInstance().startActivity(this, organizationIntent);
			break;
		case R.id.my_customer:
			Intent cust = new Intent(this, UserListViewActivity.class);
			LandaviaApplication.getInstance().startActivity(this, cust);
			break;
		case R.id.my_order:// 我的订单
			Intent order = new Intent(this, OrderActivity.class);
			LandaviaApplication.getInstance().startActivity(this, order);
			break;
		case R.id.work: // 工作情况
			Intent art = new Intent(this, ArticleActivity.class);
			LandaviaApplication.getInstance().startActivity(this, art);
			break;
		case R.id.my_statistics:
			Intent statisticsIntent = new Intent(this, WebviewActivity.class);
			statisticsIntent.putExtra("title", "业务统计");
			// The query string is appended directly to LandaviaApi.SCOUNTER, so that prefix must
			// already end where parameters can follow; the id and token come from the User
			// singleton.
			statisticsIntent.putExtra("url", LandaviaApi.SCOUNTER + "userID="+User.getInstance().getId()+"&token="+User.getInstance().getToken());
			LandaviaApplication.getInstance().startActivity(this, statisticsIntent);
			break;
		case R.id.hpersonal_data_button: // 个人信息
			Intent info = new Intent(this, UpdateInfoInfoActivity.class);
			LandaviaApplication.getInstance().startActivity(this, info);
			break;
		case R.id.change_password:
			Intent cp = new Intent(this, UpdatePwdActivity.class);
			LandaviaApplication.getInstance().startActivity(this, cp);
			break;
		case R.id.open_doc:// 开通私人医生
			// Nothing to decide on until the user info has come back.
			if (userInfoModel == null) {
				break;
			}
			// For type 2 the review state in isEnable decides: 0 means review pending, 1 opens
			// ServiceActivity, and any other value means review refused; only the approved case
			// opens the screen.
			if("2".equals(userInfoModel.getType())){
				if("0".equals(userInfoModel.getIsEnable())){
					Toast.makeText(this, "注册医生审核中，不能申请私人医生", Toast.LENGTH_SHORT).show();
				}else if("1".equals(userInfoModel.getIsEnable())){
					Intent ser = new Intent(this, ServiceActivity.class);
					LandaviaApplication.getInstance().startActivity(this, ser);
				}else{
					Toast.makeText(this, "注册医生审核未通过，不能申请私人医生", Toast.LENGTH_SHORT).show();
				}
			}else if("3".equals(userInfoModel.getType())){
				if("2".equals(userInfoModel.getIs_private())){
					Toast.makeText(this, "私人医生审核未通过", Toast.LENGTH_SHORT).show();
				}else{
					Intent ser = new Intent(this, ServiceActivity.class);
					LandaviaApplication.getInstance().startActivity(this, ser);
				}
			}
			break;
		case R.id.advertise: // 平台宣传
			Intent ad = new Intent(this, WebviewActivity.class);
			ad.putExtra("title", "平台宣传");
			ad.putExtra("url", "http://health-portal.example/static/ptxc.html");
			LandaviaApplication.getInstance().startActivity(this, ad);
			break;
		case R.id.doc_guide: // 医生功能指南
			// Shows a coming-soon toast instead of opening a screen.
			Toast.makeText(getApplicationContext(), "即将推出", Toast.LENGTH_SHORT).show();
			break;
		case R.id.user_guide: // 用户功能指南
			Intent ug = new Intent(this, WebviewActivity.class);
			ug.putExtra("title", "用户指南");
			ug.putExtra("url", "http://health-portal.example/static/user-guide.html");
			LandaviaApplication.getInstance().startActivity(this, ug);
			break;
		case R.id.scan_code_main: // 二维码
			Intent scanIntent = new Intent(this, ScanCodeActivity.class);
			LandaviaApplication.getInstance().startActivity(this, scanIntent);
			break;
		case R.id.btn_cancel_scan:
			// The right panel's cancel button asks for logout confirmation instead of logging out
			// directly.
			showDialog(LOGOUT_DIALOG);
			break;
		case R.id.confirm:
			LandaviaApi.logout(Nework_Logout, this);
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		default:
			break;
		}
	}
	
	/**
	 * replace removes any fragment already in showAllViews; it is called only for the first
	 * fragment in onCreate.
	 */
	private void changeFragment(Fragment targetFragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.showAllViews, targetFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
	}

	public ResideMenu getResideMenu() {
		return resideMenu;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOGOUT_DIALOG:
			// Built on the first showDialog(LOGOUT_DIALOG); confirming clears the push alias and
			// tags and the saved password, then opens LoginActivity, and finish takes this screen
			// off the back stack.
			dialog = new Dialog(this,R.style.dialog_no_title);
			dialog.setContentView(R.layout.true_or_false_dialog);
			dialog.getWindow().setGravity(Gravity.CENTER);
			((TextView)dialog.findViewById(R.id.dialog_context)).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			((TextView)dialog.findViewById(R.id.dialog_context)).setText("注销后,你将收不到新的消息,你确定要退出？");
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LandaviaApplication.getInstance().setNullAliasAndTags();
					spPrefenceUtil.setValue("mPassWord", "");
					removeDialog(LOGOUT_DIALOG);
					Intent in=new Intent(MainActivity.this,LoginActivity.class);
					startActivity(in);
					MainActivity.this.finish();
				}
			});
			// Cancel goes through onClick, where R.id.cancel removes LOGOUT_DIALOG.
			dialog.findViewById(R.id.cancel).setOnClickListener(this);
			dialog.show();
			break;
		case OUT_DIALOG:
			dialog = new Dialog(this,R.style.dialog_no_title);
			dialog.setContentView(R.layout.true_or_false_dialog);
			dialog.getWindow().setGravity(Gravity.CENTER);
			((TextView)dialog.findViewById(R.id.dialog_context)).setGravity(Gravity.CENTER);
			((TextView)dialog.findViewById(R.id.dialog_context)).setText("是否退出当前应用？");
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming exit kills the whole process instead of finishing the activity.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// removeDialog, not dismiss, so the cached dialog is discarded and built again
					// on the next back press.
					removeDialog(OUT_DIALOG);
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onError(int id, int code, String msg) {
		// Every request id shares one error path in the application object.
		LandaviaApplication.getInstance().handlerError(this,code, msg);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch(id){
		case Nework_User_Info:
			// Stored here and on the User singleton; onComplete reads this field to fill the views
			// and reads the singleton's copy to check for a cached avatar.
			userInfoModel = JsonToModel.getUserInfo(data);
			User.getInstance().setUserInfoModel(userInfoModel);
			break;
		case Nework_MESSAGE_READ:
			count = JsonToModel.getMessageCount(data);
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch(id){
		case Nework_Logout:
			Intent intent = new Intent(this, LoginActivity.class);
			LandaviaApplication.getInstance().startActivity(this, intent);
			break;
		case Nework_User_Info:
			// Depends on onDao having set userInfoModel for this id; hospital and department go on
			// the first line and the clinical value on the second.
			showDoctorMessageText.setText(userInfoModel.getHospital()+" "+userInfoModel.getDept()+"\n"+userInfoModel.getClinical());
			title_user_nameText.setText(userInfoModel.getUserName());
			mName.setText(userInfoModel.getUserName());
			mCode.setText(userInfoModel.getClinical());
			user_address.setText(userInfoModel.getHospital());
			// The avatar is downloaded only when the stored model has no bitmap yet; the result
			// arrives in onImageLoadComplete.
			if (User.getInstance().getUserInfoModel().getBt() == null) {
				NetworkHttp.getBitmapFromNetwork(Nework_User_Icon, LandaviaApplication.getInstance().saveUserImg(),userInfoModel.getAvatar(), this);
			}
			if ("1".equals(userInfoModel.getIs_private())) {
				pri_doc.setVisibility(View.VISIBLE);
			} else {
				pri_doc.setVisibility(View.GONE);
			}
			break;
		case Nework_MESSAGE_READ:
			// The count is compared as a string: exactly "0" hides the badge, with INVISIBLE
			// keeping its space in the layout; any other value is shown as the badge text.
			if("0".equals(count.getNo_read_num())){
				read_img.setVisibility(View.INVISIBLE);
			}else{
				read_img.setVisibility(View.VISIBLE);
				read_img.setText(count.getNo_read_num());
			}
			break;
		}
	}
	
	private ImageView user_icon;
	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		if (imageBitmap != null) {
			// Radius is half the larger side, so a 200x120 bitmap gets a radius of 100.
			headImgSize = Math.max(imageBitmap.getHeight(), imageBitmap.getWidth()) / 2;
		}
		if (mIcon != null&& imageBitmap != null) {
			// The bitmap is kept on the current model, and the title icon and the right-panel icon
			// each get the same rounded copy.
			userInfoModel.setBt(imageBitmap);
			mIcon.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap,Math.max(imageBitmap.getHeight(), imageBitmap.getWidth()) / 2));
		}
		if (user_icon != null&& imageBitmap != null) {
			user_icon.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap,Math.max(imageBitmap.getHeight(), imageBitmap.getWidth()) / 2));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first down event of a back press opens the exit dialog; auto-repeats and other
	    // keys get the default handling.
	    if ( (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
	         && (event.getRepeatCount() == 0) )
	    {
			showDialog(OUT_DIALOG);
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests report back to this activity as listener, so they are cancelled once it
		// is destroyed.
		NetworkHttp.cancelAll();
	}
 
}
