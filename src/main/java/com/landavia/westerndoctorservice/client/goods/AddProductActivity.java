/*
 * Shows a product list on which the user sets restock quantities, then sends those quantities
 * upward as one request. Building the inner adapter shows wait dialog 15 and requests the
 * products; its network callbacks fill the list, refresh it and dismiss the dialog. Tapping a row
 * opens a product web page, passing the row position as the request code, and onActivityResult
 * writes the returned "InputResult" into that row. The toolbar function button opens a confirm
 * dialog whose OK sends the rows that have a count, and a completed send closes the activity. A
 * location listener, registered in onStart and removed in onStop, keeps the latest address for the
 * detail URL.
 */
package com.landavia.westerndoctorservice.client.goods;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.Gson;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.BaiduService.LocationService;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.login.WebviewActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.MianGoodsModel;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddProductActivity extends SwipeBackActivity implements
		onBackListener, onFunctionListener {

	private ProductAdapter adapter;

	/**
	 * Managed-dialog id for the confirm dialog; inside ProductAdapter the name Send_Msg means the
	 * adapter's own request id 2, which shadows this one.
	 */
	private final int Send_Msg = 1;

	private int productType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_product);

		productType = getIntent().getIntExtra("ProductType", 0);

		// Constructing the adapter already shows the wait dialog and issues the product request,
		// so loading starts here in onCreate.
		adapter = new ProductAdapter(this);
		ListView listView = (ListView) findViewById(R.id.product_list);
		listView.setAdapter(adapter);
		// The same adapter object serves rows, handles taps and receives network callbacks.
		listView.setOnItemClickListener(adapter);

		ToolBar bar = (ToolBar) findViewById(R.id.toolbar);
		bar.setTitle("补充产品");
		bar.setBackListener(this);
		bar.setFunctionDisplayable(true);
		bar.setFunctionListener(this);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// OK runs the send; the second listener only closes the dialog.
		case Send_Msg:
			dialog = LandaviaApplication.getInstance().createDefaultDialog(this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The confirm dialog is dismissed first because sendMsg may show wait dialog
					// 15 straight away.
					dismissDialog(Send_Msg);
					if (adapter != null) {
						adapter.sendMsg();
					}
				}
			}, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissDialog(Send_Msg);
				}
			});
			
			TextView txt = (TextView)dialog.findViewById(R.id.dialog_context);
			txt.setText("向你上级发送补充库存消息");
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onToolbarFunctionClick() {
		// Android's managed dialogs call onCreateDialog only the first time an id is shown and
		// reuse that dialog afterwards.
		showDialog(Send_Msg);
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored; requestCode is the row position passed when the detail
		// page was started, and a missing "InputResult" gives 0, which sendMsg later skips.
		if (resultCode == Activity.RESULT_OK) {
			adapter.updateInputCount(requestCode,
					data.getIntExtra("InputResult", 0));
		}
	}

	// 百度地图定位
	private LocationService locationService;
	/**
	 * Starts empty, so a detail URL built before the first location fix carries an empty address
	 * value.
	 */
	private String address = "";

	@Override
	protected void onStop() {
		// 关闭定位SDK
		locationService.unregisterListener(mListener);
		// The listener is removed before the service stops, and onStart registers it again, so
		// each visible period has one registration.
		locationService.stop();

		super.onStop();
	}

	@Override
	protected void onStart() {
		// 配置并启动定位
		super.onStart();
		// -----------location config ------------
		locationService = ((LandaviaApplication) getApplication()).locationService;
		// 获取locationservice实例
		locationService.registerListener(mListener);
		// 注册监听
		int type = getIntent().getIntExtra("from", 0);
		// "from" picks the location option: 0 (also the default) uses the default client option, 1
		// uses getOption(), and any other value starts with whatever option the service already
		// holds.
		if (type == 0) {
			locationService.setLocationOption(locationService
					.getDefaultLocationClientOption());
		} else if (type == 1) {
			locationService.setLocationOption(locationService.getOption());
		}

		locationService.start();
	}

	/*****
	 * 定位回调监听
	 */
	private BDLocationListener mListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			if (null != location
					&& location.getLocType() != BDLocation.TypeServerError) {
				address = location.getAddrStr();
			}
		}
	};

	/**
	 * Adapter, tap handler and network listener for both of its request ids, Get_Product_Items and
	 * Send_Msg.
	 */
	private class ProductAdapter extends BaseAdapter implements NetworkListener,
			AdapterView.OnItemClickListener {

		private List<MianGoodsModel> list;
		private List<MianGoodsModel> selectList;

		private LayoutInflater inflater;

		private final int Get_Product_Items = 1;
		private final int Send_Msg = 2;

		public ProductAdapter(Context context) {
			list = new ArrayList<MianGoodsModel>();
			selectList = new ArrayList<MianGoodsModel>();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 等待对话框
			showDialog(15);
			LandaviaApi.getLandaviaProduct(Get_Product_Items, this, "1", 0, 20);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Hold holder;
			if (convertView != null) {
				holder = (Hold) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.add_product_list_item,
						parent, false);
				holder = new Hold();
				holder.productItemName = (TextView) convertView
						.findViewById(R.id.product_item_name);
				holder.productItemCount = (TextView) convertView
						.findViewById(R.id.product_item_count);
				convertView.setTag(holder);
			}
			MianGoodsModel good = list.get(position);
			holder.productItemName.setText(good.getName());
			// A set count is shown with the unit appended, e.g. count "5" and unit "kg" display
			// "5kg"; rows without a count show blank.
			if (!TextUtils.isEmpty(good.getAddProductCount())) {
				holder.productItemCount.setText(new StringBuilder(good
						.getAddProductCount()).append(good.getUnit())
						.toString());
			} else {
				holder.productItemCount.setText("");
			}

			return convertView;
		}

		@Override
		public void onError(int id, int code, String message) {
			// Dismisses dialog 15 for a failure of either request, then shows the server message.
			dismissDialog(15);
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDao(int id, JSONObject obj) {
			switch (id) {
			case Send_Msg:
				// The send response body is not read; success is handled in onComplete.
				break;
			case Get_Product_Items:
				// A response replaces the whole list instead of appending to it.
				if (!list.isEmpty()) {
					list.clear();
				}
				list.addAll(JsonToModel.getGoodsList(obj));
				break;

			default:
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case Send_Msg:
				// A completed send closes this screen.
				dismissDialog(15);
				LandaviaApplication.getInstance().finishActivity(getActivity());
				break;
			case Get_Product_Items:
				// The list is refreshed before the wait dialog is removed.
				notifyDataSetChanged();
				dismissDialog(15);
				break;

			default:
				break;
			}
		}

		public void sendMsg() {
			// selectList is rebuilt on every call; rows with an empty count or exactly "0" are
			// left out, e.g. counts "3", "0", "" send only the first row.
			if (!selectList.isEmpty()) {
				selectList.clear();
			}
			for (MianGoodsModel good : list) {
				if (!TextUtils.isEmpty(good.getAddProductCount())
						&& !good.getAddProductCount().equals("0")) {
					selectList.add(good);
				}
			}
			if (!selectList.isEmpty()) {
				Gson gson = new Gson();
				// Whole model objects are serialized, every Gson-visible field included.
				String json = gson.toJson(selectList);
				showDialog(15);
				LandaviaApi.requestAddProduct(json, Send_Msg, this);
			} else {
				// Nothing to send: a toast asks for quantities, no request is made and the screen
				// stays open.
				Toast.makeText(getActivity(), "请输入要补充的产品数量",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MianGoodsModel good = list.get(position);
			Intent in = new Intent(getActivity(), WebviewActivity.class);
			in.putExtra("title", "产品详情");
			// Detail URL is PRODUCTDET followed by the product identify value, then token, uid and
			// the current address as query parameters.
			in.putExtra(
					"url",
					new StringBuilder()
							.append(LandaviaApi.PRODUCTDET)
							.append(good.getIdentify())
							.append("&token=")
							.append(User.getInstance().getToken())
							.append("&uid=")
							.append(User.getInstance().getId())
							.append("&address=")
							.append(address)
							.toString());
			LandaviaApplication.getInstance().startActivityForResult(getActivity(), in, position);

		}

		public void updateInputCount(int position, int value) {
			// Stored as a string, e.g. 12 becomes "12", which getView and sendMsg read.
			list.get(position).setAddProductCount(value + "");
			this.notifyDataSetChanged();
		}

		private class Hold {
			TextView productItemName;
			TextView productItemCount;
		}
	}
}
