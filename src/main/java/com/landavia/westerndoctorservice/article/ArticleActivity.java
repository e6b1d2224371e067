/*
 * Hosts the blog screen: a header with the doctor's hospital, clinical field and avatar, three
 * radio tabs that swap ArticleFragment, FansFragment or MessageFragment into the sticky content
 * area, and a toolbar button that opens WriteArticleActivity. Each onResume requests the tab
 * counts; onDao stores them and onComplete writes them onto the tabs and dismisses the waiting
 * dialog opened in setValue. The avatar comes from the bitmap cached in UserInfoModel, or is
 * downloaded and stored back there through onFileLoadComplete.
 */
package com.landavia.westerndoctorservice.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserInfoModel;
import com.landavia.westerndoctorservice.swipeView.StickyLayout;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ArticleActivity extends SwipeBackActivity implements
		RadioGroup.OnCheckedChangeListener, onBackListener, onFunctionListener,
		NetworkListener, FileLoaderListener {
	/**
	 * Request id for the tab-count call; onDao and onComplete only act on this id.
	 */
	protected static final int GETINDEXNUMBER = 8;
	private View mainViewTitles;
	private RadioButton rb_article, rb_fans, rb_message;
	private StickyLayout stiLayout;
	private TextView name_title, name_position, message_new;
	private ToolBar bar;
	private View article_bar, fans_bar, message_bar;
	private static final int WRITEART = 0x0000;
	private RadioGroup showGroup_titleGroup;
	private ImageView iv_main_icon;
	private UserInfoModel userInfo;
	/**
	 * Set at the end of onCreate, after the first fragment transaction, and keeps pointing to the
	 * last created instance.
	 */
	public static ArticleActivity instance;
	public static final int Waiting_Dialog = 0x00000435;// 等待对话框
	private static final int GETICON = 0x0000436;
	private String numArt, numFans, numMsg, newMsg;

	/**
	 * Returns null until onCreate has assigned it.
	 */
	public StickyLayout getStickyLayout() {
		return stiLayout;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_main);
		stiLayout = (StickyLayout) findViewById(R.id.sticky_layout);
		// userInfo must be read before setValue, which fills the header from it.
		userInfo = User.getInstance().getUserInfoModel();
		findView();
		setValue();
		changeFragment(new ArticleFragment());
		instance = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LandaviaApi.getIndexNumber(GETINDEXNUMBER, this);
	}

	private void findView() {
		mainViewTitles = (FrameLayout) findViewById(R.id.titles);
		rb_article = (RadioButton) mainViewTitles.findViewById(R.id.article_rb);
		rb_fans = (RadioButton) mainViewTitles.findViewById(R.id.fans_rb);
		rb_message = (RadioButton) mainViewTitles
				.findViewById(R.id.message_rb);
		showGroup_titleGroup = (RadioGroup) mainViewTitles
				.findViewById(R.id.showGroup_title);
		showGroup_titleGroup.setOnCheckedChangeListener(this);

		bar = (ToolBar) findViewById(R.id.main_bar);
		bar.setBackListener(this);
		bar.setFunctionListener(this);
		name_title = (TextView) findViewById(R.id.name_title);
		name_position = (TextView) findViewById(R.id.name_position);
		message_new = (TextView) mainViewTitles
				.findViewById(R.id.message_new_bar);

		article_bar = findViewById(R.id.article_bar);
		fans_bar = findViewById(R.id.fans_bar);
		message_bar = findViewById(R.id.message_bar);
		iv_main_icon = (ImageView) findViewById(R.id.iv_main_icon);
	}

	private void setValue() {
		bar.setTitle("撰写博文");
		name_title.setText(userInfo.getHospital());
		name_position.setText(userInfo.getClinical());
		// A cached bitmap is shown at once; otherwise the avatar URL is downloaded under GETICON
		// and the result arrives in onFileLoadComplete.
		if (userInfo.getBt() != null) {
			setIcon(userInfo.getBt());// 设置头像
		} else {
			NetworkHttp.getFileFromNetwork(getApplicationContext(), GETICON,
					1, userInfo.getAvatar(), true,
					this);
		}
		// Opened during onCreate, before onResume sends the count request, and removed again in
		// onComplete or onError for that request.
		showDialog(Waiting_Dialog);
	}

	private void showbar(int position) {
		// Shows only the indicator under the checked tab; any other id leaves all three unchanged.
		switch (position) {
		case R.id.article_rb:
			article_bar.setVisibility(View.VISIBLE);
			fans_bar.setVisibility(View.GONE);
			message_bar.setVisibility(View.GONE);
			break;

		case R.id.fans_rb:
			article_bar.setVisibility(View.GONE);
			fans_bar.setVisibility(View.VISIBLE);
			message_bar.setVisibility(View.GONE);
			break;
		case R.id.message_rb:
			article_bar.setVisibility(View.GONE);
			fans_bar.setVisibility(View.GONE);
			message_bar.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Fragment transaction method.
	 * 
	 * @param targetFragment
	 */
	private void changeFragment(Fragment targetFragment) {
		// replace drops the current fragment, so only one tab fragment lives in sticky_content at
		// a time, and each tab switch builds a new one.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.sticky_content, targetFragment)
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Fragment fr = null;
		// The indicator bar is switched before the new fragment is created and committed.
		showbar(checkedId);
		switch (checkedId) {
		case R.id.article_rb:
			fr = new ArticleFragment();
			break;
		case R.id.fans_rb:
			fr = new FansFragment();
			break;
		case R.id.message_rb:
			fr = new MessageFragment();
			break;
		}
		changeFragment(fr);
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(ArticleActivity.this);
	}

	@Override
	public void onToolbarFunctionClick() {
		Intent intent = new Intent(ArticleActivity.this,
				WriteArticleActivity.class);
		// The result comes back to onActivityResult under the WRITEART request code.
		startActivityForResult(intent, WRITEART);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case WRITEART:
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK sets the application-wide isWrite flag; a cancelled write leaves
				// it as it was.
				LandaviaApplication.isWrite = true;
			}
			break;

		default:
			break;
		}
	}

	/** 获取对话框 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case Waiting_Dialog:
			dialog = LandaviaApplication.getInstance().createWaitDialog(this);
			break;
		}
		// Touching outside cannot dismiss the dialog, so it stays until removeDialog runs when the
		// count request completes or fails.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onError(int id, int code, String msg) {
		// The count request failed: its waiting dialog goes and the reason is shown.
		removeDialog(Waiting_Dialog);
		LandaviaApplication.getInstance().handlerError(this, code, msg);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case GETINDEXNUMBER:
			// optString gives an empty string for an absent key, so a response without "newMsg"
			// leaves newMsg as "" and onComplete hides the badge.
			JSONObject jsonObject = data.optJSONObject("data");
			numArt = jsonObject.optString("articleCount");
			numFans = jsonObject.optString("followerCount");
			numMsg = jsonObject.optString("msgCount");
			newMsg = jsonObject.optString("newMsg");
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case GETINDEXNUMBER:
			removeDialog(Waiting_Dialog);
			rb_article.setText(numArt);
			rb_fans.setText(numFans);
			rb_message.setText(numMsg);
			// The badge is only ever hidden here; any non-empty newMsg leaves its visibility as it
			// already was.
			if ("".equals(newMsg)) {
				message_new.setVisibility(View.GONE);
			}
			break;
		}
	}

	/** 设置图片 */
	private void setIcon(Bitmap imageBitmap) {
		// Storing the bitmap in userInfo lets later setValue calls skip the download.
		if (iv_main_icon == null || imageBitmap == null)
			return;
		userInfo.setBt(imageBitmap);
		iv_main_icon.setImageBitmap(imageBitmap);
	}

	@Override
	public void onFileLoadComplete(int id, String filePath) {
		// The downloaded file is decoded at reduced size and passed through toRoundCorner with
		// radius 0 before being shown and cached.
		Bitmap imageBitmap = BitmapUtils.getSmallBitmap(filePath);
		imageBitmap = BitmapUtils.toRoundCorner(imageBitmap, 0);
		setIcon(imageBitmap);
	}
}
