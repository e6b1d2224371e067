/*
 * Switches between service orders and product orders. Each is shown by a fresh OrderFragment
 * placed in R.id.showproduct, with an "orderType" of 1 or 2. Product orders also carry
 * "isMyOrder", which is toggled through a popup menu opened from layout_order. That choice is kept
 * in the field, so going back to product orders keeps it. The order_me and order_fenxiao labels do
 * not replace the fragment; they call listener.change with 1 or 3. Text colours mark the active
 * tab and sub-tab.
 */
package com.landavia.westerndoctorservice.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

public class OrderActivity extends SwipeBackActivity implements View.OnClickListener {

	private TextView serviceorder;
	private TextView productorder;
	/**
	 * Set from outside this class. onClick calls it without a null check, so it must be assigned
	 * before order_me or order_fenxiao is tapped.
	 */
	public ChangeState listener;
	private RelativeLayout back;
	private LinearLayout layout_order;
	private TextView order_fenxiao;
	private TextView order_me;
	private TextView title;
	private ImageView iv_push;
	LinearLayout top_ll;
	/**
	 * Used only for the first fragment built in init; later fragments get 1 or 2 written directly
	 * into their arguments.
	 */
	private int orderType = 1;
	/**
	 * True selects the first popup entry and false the second. Only the popup's entry handlers
	 * change it.
	 */
	private boolean isMyOrder =true;
	PopupWindow popupWindow;
	View popupWindow_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		init();
	}

	private void init() {
		back = (RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
		layout_order = (LinearLayout) findViewById(R.id.layout_order);
		layout_order.setOnClickListener(this);
		title = (TextView) findViewById(R.id.order_title);
		iv_push = (ImageView) findViewById(R.id.iv_push);
		title.setText("服务订单");
		iv_push.setVisibility(View.GONE);
		serviceorder = (TextView) findViewById(R.id.serviceorder);
		productorder = (TextView) findViewById(R.id.productorder);
		order_fenxiao = (TextView) findViewById(R.id.order_fenxiao);
		order_me = (TextView) findViewById(R.id.order_me);
		order_fenxiao = (TextView) findViewById(R.id.order_fenxiao);
		order_me = (TextView) findViewById(R.id.order_me);
		top_ll = (LinearLayout) findViewById(R.id.top_ll);
		serviceorder.setOnClickListener(this);
		productorder.setOnClickListener(this);
		order_fenxiao.setOnClickListener(this);
		order_me.setOnClickListener(this);
		// Service orders are shown first, so the product sub-tab row and iv_push start hidden.
		top_ll.setVisibility(View.GONE);
		Bundle args = new Bundle();
		args.putInt("orderType", orderType);

		Fragment fr = new OrderFragment();
		fr.setArguments(args);

		changeFragment(fr);
	}

	@Override
	public void onClick(View v) {
		// A new fragment and bundle are made on every click, but only the service and product
		// cases attach and show them.
		Fragment fr = new OrderFragment();
		Bundle args = new Bundle();
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.layout_order:
			getOrder();
			break;
		case R.id.order_me:// 产品下部
			order_me.setTextColor(getResources().getColor(R.color.register_audit_color_orange));
			order_fenxiao.setTextColor(getResources().getColor(R.color.font_gray));
			// The sub-tabs pass a value to the current fragment through listener instead of
			// replacing it: 1 here and 3 for order_fenxiao.
			listener.change(1);
			break;
		case R.id.order_fenxiao:// 产品下部
			order_fenxiao.setTextColor(getResources().getColor(R.color.register_audit_color_orange));
			order_me.setTextColor(getResources().getColor(R.color.font_gray));

			listener.change(3);
			break;
		case R.id.serviceorder:// 服务订单
			serviceorder.setTextColor(getResources().getColor(R.color.register_audit_color_orange));
			productorder.setTextColor(getResources().getColor(R.color.font_gray));
			args.putInt("orderType", 1);
			top_ll.setVisibility(View.GONE);
			title.setText("服务订单");
			iv_push.setVisibility(View.GONE);
			fr.setArguments(args);
			changeFragment(fr);
			break;
		case R.id.productorder:// 产品订单
			productorder.setTextColor(getResources().getColor(R.color.register_audit_color_orange));
			// Switching to product orders resets the sub-tab colours to order_me, while isMyOrder
			// keeps its earlier value. For example, after the second popup entry was chosen, this
			// tab reopens with isMyOrder false.
			order_me.setTextColor(getResources().getColor(R.color.register_audit_color_orange));
			order_fenxiao.setTextColor(getResources().getColor(R.color.font_gray));
			serviceorder.setTextColor(getResources().getColor(R.color.font_gray));
			args.putInt("orderType", 2);
			top_ll.setVisibility(View.VISIBLE);
			title.setText("产品订单");
			iv_push.setVisibility(View.VISIBLE);
			args.putBoolean("isMyOrder", isMyOrder);
			fr.setArguments(args);
			changeFragment(fr);
			break;
		}
	}

	private void changeFragment(Fragment targetFragment) {
		// replace drops the fragment currently in showproduct, so each switch starts the new
		// fragment from its own arguments.
		getSupportFragmentManager().beginTransaction().replace(R.id.showproduct, targetFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
	}

	public interface ChangeState {
		void change(int i);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The activity is closed through the application, and the key event is still passed on
			// to super afterwards.
			LandaviaApplication.getInstance().finishActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 弹出“我的订单/下级订单”切换菜单 */
	public void getOrder() {
		// A new popup view is inflated on every call. The last constructor argument makes the
		// popup focusable, so it takes touches while shown.
		popupWindow_view = getLayoutInflater().inflate(R.layout.order_popupmenu, null, false);

		popupWindow = new PopupWindow(popupWindow_view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// Placed against the top edge of the window, 130 pixels down.
		popupWindow.showAtLocation(layout_order, Gravity.TOP, 0, 130);
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the menu body closes it. Returning false leaves the touch unconsumed,
				// so other handlers can still receive it.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		TextView open_target = (TextView) popupWindow_view.findViewById(R.id.open_target);
		TextView open_regi = (TextView) popupWindow_view.findViewById(R.id.open_regi);
		RelativeLayout layout_target = (RelativeLayout) popupWindow_view.findViewById(R.id.layout_target);
		RelativeLayout layout_regi = (RelativeLayout) popupWindow_view.findViewById(R.id.layout_regi);
		ImageView img_target = (ImageView) popupWindow_view.findViewById(R.id.img_target);
		ImageView img_regi = (ImageView) popupWindow_view.findViewById(R.id.img_regi);
		
		open_target.setText("我的订单");
		open_regi.setText("下级订单");
		// The check mark follows isMyOrder, showing which list the product fragment was last
		// given.
		if(isMyOrder){
		img_target.setVisibility(View.VISIBLE);
		img_regi.setVisibility(View.GONE);
		}else{
			img_target.setVisibility(View.GONE);
			img_regi.setVisibility(View.VISIBLE);
		}

		layout_target.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order_me.setTextColor(getResources().getColor(R.color.register_audit_color_orange));
				order_fenxiao.setTextColor(getResources().getColor(R.color.font_gray));
				Fragment fr = new OrderFragment();
				Bundle args = new Bundle();
				// isMyOrder is set before it goes into args, so the field and the new fragment
				// agree; the second entry does the same with false.
				isMyOrder=true;
				args.putInt("orderType", 2);
				args.putBoolean("isMyOrder", isMyOrder);
				fr.setArguments(args);
				changeFragment(fr);

				// Clearing popupWindow after the dismiss makes the touch listener's null check
				// skip a second dismiss.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

		layout_regi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order_me.setTextColor(getResources().getColor(R.color.register_audit_color_orange));
				order_fenxiao.setTextColor(getResources().getColor(R.color.font_gray));
				Fragment fr = new OrderFragment();
				Bundle args = new Bundle();
				isMyOrder=false;
				args.putInt("orderType", 2);
				args.putBoolean("isMyOrder", isMyOrder);
				fr.setArguments(args);
				changeFragment(fr);

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
	}
}
