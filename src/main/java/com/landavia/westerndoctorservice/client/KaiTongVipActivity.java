/*
 * Shows one person's account and name and sends a VIP request for them, either for a user with a
 * doctor chosen from a fetched list or for an existing order whose doctor is already fixed. The
 * intent extras "user", "order" and "type" decide which path applies, and onCreate reads them
 * before init wires the toolbar and the doctor row. Requests go through LandaviaApi with this
 * activity as the NetworkListener. onDao parses replies, and onComplete either opens the doctor
 * picker or reports success and finishes with RESULT_OK. The doctor list and the picked doctor are
 * shared by the click handlers, the SelectDialog inner class and the network callbacks.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.ChooseDoctor;
import com.landavia.westerndoctorservice.model.ServiceOrderModel;
import com.landavia.westerndoctorservice.model.UserList;
import com.landavia.westerndoctorservice.swipeView.ChoiceAdapter;
import com.landavia.westerndoctorservice.swipeView.ChoiceListView;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onChoiceSelectListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KaiTongVipActivity extends SwipeBackActivity implements View.OnClickListener ,NetworkListener {

	private ToolBar bar;
	private RelativeLayout ll_choose_doctor;
	private SelectDialog dialog;
	private ImageView image;

	private TextView account;
	private TextView name;
	private TextView doctor;

	private ArrayList<ChooseDoctor.Doctor> doctors;
	/**
	 * GETDOCTOR and VIP are request ids passed to LandaviaApi and echoed back to onError, onDao
	 * and onComplete, where they tell the doctor-list reply apart from the membership reply.
	 */
	private static final int GETDOCTOR = 144;
	private static final int VIP = 145;

	UserList user;
	ServiceOrderModel.ServiceOrder order;
	private String type;

	/**
	 * Stays null until a row is picked in SelectDialog; when type is not "2" its id, or null, is
	 * what the VIP request sends as the doctor.
	 */
	ChooseDoctor.Doctor chooseDoctor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kaitong_vip);
		user = (UserList) getIntent().getSerializableExtra("user");
		order = (ServiceOrderModel.ServiceOrder) getIntent().getSerializableExtra("order");
		type = getIntent().getStringExtra("type");
		init();
	}

	private void init() {
		bar = (ToolBar) findViewById(R.id.info_bar);
		bar.setFunctionImage(R.drawable.sure);
		bar.setBackListener(new onBackListener() {
			
			@Override
			public void onToolbarBackClick() {
				finish();
			}
		});
		bar.setFunctionListener(new onFunctionListener() {
			
			@Override
			public void onToolbarFunctionClick() {
				// The dialog with id 15 stays up until onError or onComplete calls
				// removeDialog(15).
				showDialog(15);
				// Only type "2" sends the order's user, doctor and order ids. Every other type
				// sends the user id and the doctor picked, if any, with a null order.
				if("2".equals(type)){
					LandaviaApi.vip(order.getUser_id(), order.getDoctor_id(),order.getId(),KaiTongVipActivity.this,VIP);
				}else{
					LandaviaApi.vip(user.getId(), chooseDoctor == null ? null : chooseDoctor.getId(),null,KaiTongVipActivity.this,VIP);
				}
			}
		});

		account = (TextView) findViewById(R.id.account);
		name = (TextView) findViewById(R.id.name);
		doctor = (TextView) findViewById(R.id.doctor);
		image = (ImageView) findViewById(R.id.image);
		ll_choose_doctor = (RelativeLayout) findViewById(R.id.ll_choose_doctor);
		ll_choose_doctor.setClickable(true);
		// Type "1" fills the fields from the user and leaves the doctor row clickable. Any other
		// type fills them from the order, hides the image and disables the row, so the order's
		// doctor cannot be changed.
		if("1".equals(type)){
			if (user != null) {
				account.setText(user.getPhone_tel());
				name.setText(user.getReal_name());
			}
		}else{
			image.setVisibility(View.INVISIBLE);
			ll_choose_doctor.setClickable(false);
			if(order!=null){
				account.setText(order.getUser_phone());
				name.setText(order.getUser_name());
				doctor.setText(order.getDoctor_name());
			}
		}
		
		findViewById(R.id.ll_choose_doctor).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 订单开通时医生已确定，不可选择
						if (!"1".equals(type)) {
							return;
						}
						// The doctor list is fetched only once. The first tap starts the request
						// and onComplete builds and opens the dialog; later taps reuse the dialog
						// already built.
						if (doctors == null) {
							showDialog(15);
							LandaviaApi.getDoctorList(KaiTongVipActivity.this, GETDOCTOR);
						} else {
							dialog.showDialog();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Feeds doctor names to a ChoiceListView. selectData is filled in the same order as doctors,
	 * so row n maps to doctors.get(n). The constructor therefore needs doctors loaded before it
	 * runs.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private List<String> selectData;
		private ChoiceListView choiceListView;

		public SelectDialog(Context context) {
			selectData = new ArrayList<String>();
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			for (ChooseDoctor.Doctor d : doctors) {
				selectData.add(d.getName());
			}
		}

		@Override
		public void onChangeSelection(int selection) {
			choiceListView.dismissDialog();
			// Example: choosing the third row gives selection 2, which picks doctors.get(2), and
			// that doctor's name then shows in the doctor field.
			chooseDoctor = doctors.get(selection);
			doctor.setText(chooseDoctor.getName());
		}

		@Override
		public int getCount() {
			return selectData.size();
		}

		@Override
		public String getItem(int position) {
			return selectData.get(position);
		}

		public void showDialog() {
			choiceListView.showDialog("请选择医生", 0, this, this);
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		removeDialog(15);
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDao(int id, JSONObject data) {
		if (GETDOCTOR == id) {
			// The local chooseDoctor shadows the field, so loading the list leaves the picked
			// doctor untouched.
			ChooseDoctor chooseDoctor = new Gson().fromJson(data.toString(), ChooseDoctor.class);
			doctors = chooseDoctor.getData();
		}
	}

	@Override
	public void onComplete(int id) {
		// The doctor-list case needs onDao to have set doctors before this runs, because the
		// SelectDialog constructor walks that list.
		removeDialog(15);
		switch (id) {
		case GETDOCTOR:
			dialog = new SelectDialog(this);
			dialog.showDialog();
			break;
		case VIP:
			Toast.makeText(getApplicationContext(), "开通会员成功", Toast.LENGTH_SHORT).show();
			// RESULT_OK tells the calling screen that membership was opened before this screen
			// closes.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
}
