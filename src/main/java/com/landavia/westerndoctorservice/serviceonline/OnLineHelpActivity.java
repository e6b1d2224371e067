/*
 * Shows a toolbar, three tab labels and a container that holds one OnLineHelpFragment at a time.
 * On creation it loads a fragment for type 6. The first two labels swap in a new fragment for type
 * 6 or 7, recolour the labels and retitle the toolbar. The third label opens HelpActivity instead.
 * The toolbar back arrow and the hardware back key both close the screen through
 * LandaviaApplication.
 */
package com.landavia.westerndoctorservice.serviceonline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

public class OnLineHelpActivity extends SwipeBackActivity implements
		View.OnClickListener {
	private ToolBar bar;
	private TextView txt_distributor, txt_doctor, txt_customer;
	/**
	 * Type handed to the first fragment; it equals the value the first label sends.
	 */
	private int cid_type = 6; // 类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_help);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		bar = (ToolBar) findViewById(R.id.toolbar);
		bar.setBackListener(new onBackListener() {

			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(
						OnLineHelpActivity.this);

			}
		});
		txt_distributor = (TextView) findViewById(R.id.txt_distributor);// 分销商
		txt_doctor = (TextView) findViewById(R.id.txt_doctor);// 医生
		txt_customer = (TextView) findViewById(R.id.txt_customer);// 消费者
		txt_distributor.setOnClickListener(this);
		txt_doctor.setOnClickListener(this);
		txt_customer.setOnClickListener(this);
		Bundle args = new Bundle();
		args.putInt("cid_type", cid_type);
		Fragment fr = new OnLineHelpFragment();
		fr.setArguments(args);
		changeFragment(fr);
	}

	@Override
	public void onClick(View v) {
		// Each tap builds a new fragment instead of reusing the shown one, so the list reloads
		// from its first page for the chosen type.
		Fragment fr = new OnLineHelpFragment();
		Bundle args = new Bundle();
		switch (v.getId()) {
		case R.id.txt_distributor:
			txt_distributor.setTextColor(getResources().getColor(
					R.color.register_audit_color_orange));
			txt_doctor.setTextColor(getResources()
					.getColor(R.color.font_gray));
			txt_customer.setTextColor(getResources().getColor(
					R.color.font_gray));
			args.putInt("cid_type", 6);// 分销商类型
			bar.setTitle("代理");
			fr.setArguments(args);
			changeFragment(fr);
			break;
		case R.id.txt_doctor:
			txt_doctor.setTextColor(getResources().getColor(
					R.color.register_audit_color_orange));
			txt_distributor.setTextColor(getResources().getColor(
					R.color.font_gray));
			txt_customer.setTextColor(getResources()
					.getColor(R.color.font_gray));
			args.putInt("cid_type", 7);// 医生类型
			bar.setTitle("分销");
			fr.setArguments(args);
			changeFragment(fr);
			break;
		case R.id.txt_customer:
			// Opens HelpActivity with no extras and leaves the labels, title and shown fragment as
			// they were.
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);

			break;

		default:
			break;
		}
	}

	/**
	 * 替换fragment
	 * 
	 * @param targetFragment
	 */
	private void changeFragment(Fragment targetFragment) {
		// replace removes whatever fragment is in the container, and the transaction is not added
		// to the back stack, so the back key does not step back through tabs.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.showproduct, targetFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key closes the screen through the application and is still passed to the
			// superclass for its default handling.
			LandaviaApplication.getInstance().finishActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}
}
