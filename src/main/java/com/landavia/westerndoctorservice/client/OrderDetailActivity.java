/*
 * Shows one order passed in through the launching Intent and lets the user change its payment
 * state, order status, courier company, tracking number and freight. Taps open either an in-page
 * choice list (SelectDialog) or an edit screen. Payment and status choices are sent to the server
 * through LandaviaApi, and the replies come back through the NetworkListener callbacks, keyed by
 * request id. The shared field type tells SelectDialog which choice set to build and what to do
 * with a pick, so it must be set before a dialog is created. The shared flag istrue passes each
 * reply's outcome from onDao to onComplete.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.Companys;
import com.landavia.westerndoctorservice.model.OrderProduct;
import com.landavia.westerndoctorservice.swipeView.ChoiceAdapter;
import com.landavia.westerndoctorservice.swipeView.ChoiceListView;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onChoiceSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderDetailActivity extends SwipeBackActivity implements
		View.OnClickListener,NetworkListener {

	/**
	 * Request ids passed to LandaviaApi; the same id comes back in onDao, onError and onComplete,
	 * so each must stay distinct.
	 */
	private static final int PAYINFO = 33;
	private static final int STATUSINFO = 34;
	private static final int COMPANYSLIST = 135970;
	
	/**
	 * Used as the startActivityForResult request code, and also matched as a network id in onDao
	 * and onComplete.
	 */
	private static final int INFO = 531;
	private ToolBar toolBar;
	private TextView order_name, order_tel, order_address, order_pay,
			order_company, order_numbers, order_freight, order_status,
			order_xia_time, order_fa_time, order_desc, order_shou_time;
	private ImageView ima5, ima6, ima7, ima8, ima9;
	private RelativeLayout layout_pay, layout_company, layout_numbers,
			layout_freight, layout_status;
	OrderProduct order;
	private SelectDialog dialog = null;
	/**
	 * Mode for SelectDialog: 1 is payment, 2 is order status, 3 is courier company; onClick sets
	 * it before each dialog is built.
	 */
	private int type;
	/**
	 * Courier list cached after the first fetch, so later taps open the dialog without another
	 * request.
	 */
	private List<Companys> companys = null;
	private String ordid;
	private String status;
	private String name, tel, address, pay, company, numbers, freight,
			fa_time, desc, xia_time;
	private int paystatus;
	/**
	 * Outcome of the latest update reply, written in onDao and read in onComplete for the same id.
	 */
	private boolean istrue = false;
	boolean isMyOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// The launcher must supply a Serializable "order" extra; init dereferences it straight
		// away.
		Bundle bundle = getIntent().getExtras();
		order = (OrderProduct) bundle.getSerializable("order");
		isMyOrder = bundle.getBoolean("isMyOrder");
		init();
	}

	private void init() {
		toolBar = (ToolBar) findViewById(R.id.toolbar);
		toolBar.setBackListener(new onBackListener() {

			public void onToolbarBackClick() {
				finish();
			}
		});

		order_name = (TextView) findViewById(R.id.order_name);
		order_tel = (TextView) findViewById(R.id.order_tel);
		order_address = (TextView) findViewById(R.id.order_address);
		order_pay = (TextView) findViewById(R.id.order_pay);
		order_company = (TextView) findViewById(R.id.order_company);
		order_numbers = (TextView) findViewById(R.id.order_numbers);
		order_freight = (TextView) findViewById(R.id.order_freight);
		order_status = (TextView) findViewById(R.id.order_status);
		order_xia_time = (TextView) findViewById(R.id.order_xia_time);
		order_fa_time = (TextView) findViewById(R.id.order_fa_time);
		order_desc = (TextView) findViewById(R.id.order_desc);
		order_shou_time = (TextView) findViewById(R.id.order_shou_time);

		ima5 = (ImageView) findViewById(R.id.ima5);
		ima6 = (ImageView) findViewById(R.id.ima6);
		ima7 = (ImageView) findViewById(R.id.ima7);
		ima8 = (ImageView) findViewById(R.id.ima8);
		ima9 = (ImageView) findViewById(R.id.ima9);
		// All five icons start hidden; nothing in this activity makes them visible again.
		ima5.setVisibility(View.INVISIBLE);
		ima6.setVisibility(View.INVISIBLE);
		ima7.setVisibility(View.INVISIBLE);
		ima8.setVisibility(View.INVISIBLE);
		ima9.setVisibility(View.INVISIBLE);
		order_name.setText(order.getContact());
		order_tel.setText(order.getTel());
		order_address.setText(order.getAddr());
		// Payment code "0" shows as unpaid and any other value as paid, matching the index
		// SelectDialog sends (0 is the first choice, unpaid).
		if ("0".equals(order.getPaystatus()))
			order_pay.setText("未支付");
		else
			order_pay.setText("已支付");
		order_company.setText(order.getExpress());
		order_numbers.setText(order.getExpressnumber());
		order_freight.setText(order.getExpressfee());
		// Status "1" is placed, "2" is shipped, and every other value, including null, falls
		// through to received.
		if ("1".equals(order.getStatus()))
			order_status.setText("已下单");
		else if ("2".equals(order.getStatus()))
			order_status.setText("已发货");
		else
			order_status.setText("已收货");
		order_xia_time.setText(UtilsMethod.TimeStamp2Date(order.getC_time()));
		order_fa_time.setText(UtilsMethod.TimeStamp2Date(order.getP_time()));
		// A receive time of "0" marks an order not yet received, so the field keeps its layout
		// text instead of a converted date.
		if (!"0".equals(order.getR_time()))
			order_shou_time.setText(UtilsMethod.TimeStamp2Date(order
					.getR_time()));
		order_desc.setText(order.getRemark());
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.layout_pay:
			type = 1;
			dialog = new SelectDialog(this, true);
			dialog.showDialog();
			break;
		case R.id.layout_company:
			type = 3;
			if (companys != null) {
				dialog = new SelectDialog(this, true);
				dialog.showDialog();
			}else{
				// Dialog 15 is the progress dialog; onComplete or onError removes it, and
				// onComplete then opens the chooser once the list has arrived.
				showDialog(15);
				LandaviaApi.companysList(COMPANYSLIST, this);
			}
			break;
		case R.id.layout_numbers:
			intent.setClass(this, OrderProductUpdateActivity.class);
			intent.putExtra("type", "1");
			intent.putExtra("title", "快递单号修改");
			intent.putExtra("numbers", order_numbers.getText().toString());
			// The edit screen returns the new value under "value" and echoes "type", so
			// onActivityResult knows which field to fill.
			LandaviaApplication.getInstance().startActivityForResult(this, intent, INFO);
			break;
		case R.id.layout_freight:
			intent.setClass(this, OrderProductUpdateActivity.class);
			intent.putExtra("type", "2");
			intent.putExtra("title", "运费修改");
			intent.putExtra("freight", order_freight.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this, intent, INFO);
			break;
		case R.id.layout_status:
			type = 2;
			dialog = new SelectDialog(this, true);
			dialog.showDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){
			switch (requestCode) {
	
			case INFO:
				String adValue = data.getStringExtra("value");
				// This local type shadows the field; it only selects the field to update and
				// leaves the dialog mode alone.
				String type = data.getStringExtra("type");
				if (type.equals("1")) {
					order_numbers.setText(adValue);
				} else if (type.equals("2")) {
					order_freight.setText(adValue);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		removeDialog(15);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case PAYINFO:
			// A result code of "0" counts as success; any other value, including null, records a
			// failure.
			String result = JsonToModel.UpdateOrderPay(data);
			if ("0".equals(result))
				istrue = true;
			else
				istrue = false;
			break;
		case STATUSINFO:
			String status = JsonToModel.UpdateOrderPay(data);
			if ("0".equals(status))
				istrue = true;
			else
				istrue = false;
			break;
		case INFO:
			String resu = JsonToModel.UpdateOrderPay(data);
			if ("0".equals(resu))
				istrue = true;
			else
				istrue = false;
			break;
		case COMPANYSLIST:
			// Stores the parsed list; the dialog itself is opened later in onComplete, after the
			// progress dialog is gone.
			companys = JsonToModel.getCompantsList(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		// Runs after onDao for the same id, so istrue and companys already hold that reply's data.
		removeDialog(15);
		switch (id) {
		case PAYINFO:
			if (istrue)
				showMsg("修改成功");
			else
				showMsg("修改失败,请检查网络");
			break;
		case STATUSINFO:
			if (istrue)
				showMsg("修改成功");
			else
				showMsg("修改失败,请检查网络");
			break;
		case INFO:
			if (istrue)
				showMsg("修改成功");
			else
				showMsg("修改失败,请检查网络");
			break;
		case COMPANYSLIST:
			// If parsing gave no list, no dialog opens and the next tap requests the list again.
			if (companys != null) {
				dialog = new SelectDialog(this, true);
				dialog.showDialog();
			}
			break;
		default:
			break;
		}
	}
	
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Choice list whose items depend on the outer type field read in the constructor; a dialog
	 * built for one mode keeps those items.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private ChoiceListView choiceListView;
		private List<String> selectData = new ArrayList<String>();

		public SelectDialog(Context context, boolean isCam) {
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			if (type == 1) {
				selectData.add("未支付");
				selectData.add("已支付");
			} else if (type == 2) {
				selectData.add("已下单");
				selectData.add("已发货");
				selectData.add("已收货");
			}
			// Mode 3 iterates the cached companys, so it is only built after the list has been
			// fetched.
			if (type == 3) {
				for (Companys item : companys) {
					selectData.add(item.getCompany());
				}
			}
		}

		public void showDialog() {
			choiceListView.showDialog("请选择", 0, this, this);
		}

		@Override
		public int getCount() {
			return selectData.size();
		}

		@Override
		public String getItem(int position) {
			return selectData.get(position);
		}

		@Override
		public void onChangeSelection(int selection) {
			// Each branch updates the on-screen text straight away, before the server replies.
			choiceListView.dismissDialog();
			if(type == 1){
				order_pay.setText(getItem(selection));
				OrderDetailActivity.this.showDialog(15);
				// The selection index is sent as the payment value: picking the second item sends
				// 1.
				LandaviaApi.getPorderOptpay(order.getOrdid(), selection, OrderDetailActivity.this,
						PAYINFO);
			}else if(type == 2){
				order_status.setText(getItem(selection));
				// Maps the chosen label to a status code: picking the second label (shipped) gives
				// 2, matching the codes read in init.
				int optstatus = 0;
				if ("已下单".equals(getItem(selection)))
					optstatus = 1;
				else if ("已发货".equals(getItem(selection)))
					optstatus = 2;
				else if ("已收货".equals(getItem(selection)))
					optstatus = 3;
				OrderDetailActivity.this.showDialog(15);
				LandaviaApi.getPorderOptStatus(order.getOrdid(), optstatus,
						OrderDetailActivity.this, STATUSINFO);
			}else if(type == 3){
				// A courier change only updates the label; no request is sent for it.
				order_company.setText(getItem(selection));
			}
		}
	}
}
