/*
 * Lets the user pick a customer of type 2 from a paged, pull-to-refresh list and returns the
 * choice to the caller. A pull reloads from offset 0, and reaching the last row asks for the next
 * 20 once at least a full page is held. Pages arrive through the NetworkListener callbacks: onDao
 * appends the parsed customers, and onComplete updates the error panel and redraws the list.
 * Picking a row sets RESULT_OK with UserID and UserCode and finishes.
 */
package com.landavia.westerndoctorservice.client.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.Customer;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SalesListActivity extends SwipeBackActivity implements
		View.OnClickListener, NetworkListener, PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener {
	private RelativeLayout error_message_main;
	private TextView error_message;
	private RelativeLayout back;
	CustomerAdapter adapter;
	PullToRefreshListView list;
	/**
	 * Customer type sent with every request and returned as UserCode, so 2 becomes "2".
	 */
	int customerType = 2;
	/**
	 * Request id echoed back as what. Callbacks for any other id skip the list updates but still
	 * end the refresh indicator.
	 */
	private static final int GETCUSTOMER = 0X1201;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales_list_layout);
		setEdgeLeft();
		error_message_main = (RelativeLayout) findViewById(R.id.error_message_main);
		error_message = (TextView) findViewById(R.id.gmessage2);
		back = (RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
		list = (PullToRefreshListView) findViewById(R.id.list);
		adapter = new CustomerAdapter();
		list.setAdapter(adapter);
		list.aotoRefresh();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				Bundle b = new Bundle();
				// Returns the chosen customer's uid as UserID and the customer type as UserCode,
				// both as strings.
				b.putString("UserID", adapter.data.get(position).getUid());
				b.putString("UserCode", customerType + "");
				data.putExtras(b);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		list.setOnRefreshListener(this);
		list.setOnLastItemVisibleListener(this);
	};

	private class CustomerAdapter extends BaseAdapter {
		/**
		 * 0x14 is 20, one page. More is requested once at least a full page is held, from the row
		 * count: with 20 rows the next request starts at offset 20; with 15, none is sent.
		 */
		private int max = 0x14;
		private List<Customer> data = new ArrayList<Customer>();
		private LayoutInflater inflater = getLayoutInflater();

		/**
		 * Drops all rows and redraws the empty list before asking for the first 20 customers. Rows
		 * reappear only when onComplete calls notifyDataSetChanged.
		 */
		public void refresh() {
			data.clear();
			notifyDataSetChanged();
			LandaviaApi.getCustomer(customerType, 0, 20, GETCUSTOMER,
					SalesListActivity.this);
		}

		public void getMore() {
			if (data.size() >= max) {
				LandaviaApi.getCustomer(customerType, data.size(), 20,
						GETCUSTOMER, SalesListActivity.this);
			}
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Customer c = data.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Inflated without a parent. The time view is hidden once here and stays hidden
				// when the row is reused.
				convertView = inflater.inflate(R.layout.message_item, null);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.message_tv_content);
				convertView.findViewById(R.id.message_tv_time).setVisibility(
						View.GONE);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.content.setText(c.getName());
			return convertView;
		}

		class ViewHolder {
			public TextView content;
		}

	}

	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	/**
	 * Reports the error through the application and shows the message in the error panel. The
	 * refresh indicator ends for any request id.
	 */
	public void onError(int what, int code, String message) {
		if (what == GETCUSTOMER) {
			LandaviaApplication.getInstance().handlerError(this, code, message);
			error_message_main.setVisibility(View.VISIBLE);
			error_message.setText(message);
		}
		list.noticeRefreshComplete();
	}

	/**
	 * Only appends rows, and a null parse adds nothing. The list is not redrawn until onComplete.
	 */
	public void onDao(int what, JSONObject jo) {
		if (what == GETCUSTOMER) {
			List<Customer> temp = JsonToModel.getCustomer(jo);
			if (temp != null) {
				adapter.data.addAll(temp);
			}
		}
	}

	public void onComplete(int what) {
		if (what == GETCUSTOMER) {
			// If no rows are held after a request, the panel shows a no-data message; otherwise it
			// is hidden.
			if (adapter.data.size() <= 0) {
				error_message_main.setVisibility(View.VISIBLE);
				error_message.setText("没有数据");
			} else {
				error_message_main.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
		list.noticeRefreshComplete();
	}

	public void onRefresh(PullToRefreshBase<ListView> mOnRefreshListener) {
		adapter.refresh();
	}

	public void onLastItemVisible() {
		adapter.getMore();
	}
}
