/*
 * Lists the devices in one box with pull-to-refresh and load-more. onResume and pull-to-refresh
 * clear the adapter and request the first page of 20; reaching the last row requests the next page
 * from the current list size. Network callbacks become Messages on MyHandler: data messages append
 * parsed items, and completion messages refresh the list, dismiss the wait dialog and end the pull
 * indicator. The wait dialog appears only on the first load, and onDestroy cancels every pending
 * request.
 */
package com.landavia.westerndoctorservice.client.goods;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.BoxItemModel;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BoxDeviceListActivity extends SwipeBackActivity implements
		onBackListener, PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener {

	private PullToRefreshListView listView;
	private Dialog dialog;
	/**
	 * Cleared after the first update so that only the first load shows the wait dialog.
	 */
	public boolean loadMessage = true;

	private ProductAdapter adapter;

	private MyHandler mHandler;

	/**
	 * REFRESH_* values go in Message.arg1 and request ids in arg2, so the shared value 1 never
	 * collides.
	 */
	private static final int REFRESH_ADAPTER = 0;
	private static final int REFRESH_COMPLETE = 1;

	private static final int NETWORK_GET_BOX_DEVICE_LIST = 1;
	private String boxNumber;
	private String recordType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_box_layout);

		mHandler = new MyHandler();
		boxNumber = getIntent().getStringExtra("boxNumber");
		Log.d("222222222boxnumber",boxNumber);
		recordType = getIntent().getStringExtra("recordType");

		ToolBar toolbar = (ToolBar) findViewById(R.id.toolbar);
		toolbar.setBackListener(this);
		toolbar.setTitle("箱号" + boxNumber);

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);

		adapter = new ProductAdapter();
		listView.setAdapter(adapter);
		// The dialog is created after the adapter; update only runs from onResume or a refresh,
		// both after onCreate, so the dialog exists by then.
		dialog = LandaviaApplication.getInstance().createWaitDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		adapter.clear();
		adapter.update();
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(this);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			final int requestNum = msg.arg2;
			JSONObject obj = (JSONObject) msg.obj;
			switch (msg.arg1) {
			case REFRESH_ADAPTER:
				switch (requestNum) {
				case NETWORK_GET_BOX_DEVICE_LIST:
					List<BoxItemModel> list = JsonToModel.getBoxDeviceList(obj);
					// A null parse result returns early, skipping super.handleMessage and
					// appending nothing.
					if (null != list)
						adapter.list.addAll(list);
					else
						return;
					break;
				}
				break;
			case REFRESH_COMPLETE:
				// Appended items appear only here, once the request completes.
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				listView.noticeRefreshComplete();
				break;
			}
			super.handleMessage(msg);
		}
	}

	private class ProductAdapter extends BaseAdapter implements NetworkListener {

		private List<BoxItemModel> list = new ArrayList<BoxItemModel>();
		/**
		 * Page size for each request.
		 */
		private final int OFFEST = 20;
		private LayoutInflater inflater;

		public ProductAdapter() {
			inflater = BoxDeviceListActivity.this.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HoldView holdView;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.list_product_item,
						parent, false);

				holdView = new HoldView();
				holdView.numberView = (TextView) convertView
						.findViewById(R.id.number);
				holdView.dateView = (TextView) convertView
						.findViewById(R.id.date);
				holdView.stateView = (TextView) convertView
						.findViewById(R.id.state);
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}

			BoxItemModel model = (BoxItemModel) getItem(position);
			holdView.numberView.setText("编码  "+model.getDeviceNO());
			holdView.dateView.setText((UtilsMethod.TimeStamp2Date(model.getLastTime())));

			int stateID = model.getStatus();
			// Status 1 hides the label, and every other status shows its name.
			if (stateID == 1) {
				holdView.stateView.setVisibility(View.GONE);
			} else {
				String state = getStateTypeName(stateID);
				holdView.stateView.setText(state);
				holdView.stateView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		public void clear() {
			list.clear();
		}

		public void update() {
			if (!list.isEmpty())
				list.clear();
			// Later reloads show no wait dialog and rely on the pull indicator.
			if (loadMessage) {
				dialog.show();
				loadMessage = false;
			}
			// Notifying right after clearing empties the visible list before the response arrives.
			notifyDataSetChanged();
			LandaviaApi.getBoxDeviceList(boxNumber, recordType,0, OFFEST,
					NETWORK_GET_BOX_DEVICE_LIST, this);
		}

		public void updateMore() {
			// Offset equals the loaded count, e.g. after 20 rows the request starts at 20 for the
			// next 20.
			LandaviaApi.getBoxDeviceList(boxNumber, recordType,list.size(), OFFEST,
					NETWORK_GET_BOX_DEVICE_LIST, this);
		}

		@Override
		public void onError(int id, int code, String message) {
			LandaviaApplication.getInstance().handlerError(
					BoxDeviceListActivity.this, code, message);
			// Dismisses the wait dialog after the application handles the error.
			dialog.dismiss();
		}

		@Override
		public void onDao(int id, JSONObject obj) {
			// Results go through mHandler, created in onCreate, so list changes and view updates
			// run on the main thread.
			Message msg = new Message();
			msg.arg1 = REFRESH_ADAPTER;
			msg.arg2 = id;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onComplete(int id) {
			Message msg = new Message();
			msg.arg1 = REFRESH_COMPLETE;
			msg.arg2 = id;
			mHandler.sendMessage(msg);
		}

		private class HoldView {
			TextView numberView;
			TextView dateView;
			TextView stateView;
		}
		
		private String getStateTypeName(int status)
		{
			// Codes outside 0–8 fall back to the same label as 0.
			String state = "不可售";
			switch (status)
			{
			case 0:
				state = "不可售";
				break;
			case 1:
				state = "可销售";
				break;
			case 2:
				state = "售出中";
				break;
			case 3:
				state = "已售出";
				break;
			case 4:
				state = "退货中";
				break;
			case 5:
				state = "已退货";
				break;
			case 6:
				state = "已绑定";
				break;
			case 7:
				state = "已解绑 ";
				break;
			case 8:
				state = "已收回";
				break;
			}
			return state;
		}
		
	}

	@Override
	public void onLastItemVisible() {
		// Each call fetches the page after the rows already loaded.
		adapter.updateMore();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		adapter.clear();
		adapter.update();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels outstanding requests so no callbacks arrive for this destroyed activity.
		NetworkHttp.cancelAll();
	}

}
