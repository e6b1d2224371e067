/*
 * Lists appointments in a pull-to-refresh list backed by an inner ArrayAdapter that is also the
 * network listener. Pulling down calls update, which clears the rows and requests the first 20.
 * Reaching the last row calls getMore for the next page. Each response is parsed and appended in
 * onDao; onComplete then stops the refresh indicator, redraws, and shows null_tv when no
 * appointments are loaded.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.Appointment;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GreenDoctorActivity extends SwipeBackActivity implements
		PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView lv;
	private AppointmentAdapter adapter;
	private ToolBar bar;
	private TextView null_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_green_doctor);
		InitUIView();
	}

	public void InitUIView() {
		null_tv = (TextView) findViewById(R.id.null_tv);
		bar = (ToolBar) findViewById(R.id.bar);
		bar.setBackListener(new onBackListener() {

			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(
						GreenDoctorActivity.this);
			}
		});
		lv = (PullToRefreshListView) findViewById(R.id.list);
		adapter = new AppointmentAdapter(getApplicationContext(),
				R.layout.green_doctor_item);
		lv.setAdapter(adapter);
		lv.aotoRefresh();
		lv.setOnLastItemVisibleListener(this);
		lv.setOnRefreshListener(this);
	}

	/**
	 * Keeps its own data list instead of ArrayAdapter's storage, so getCount and getView read data
	 * while the base list stays empty.
	 */
	private class AppointmentAdapter extends ArrayAdapter<Appointment> implements NetworkListener {
		/**
		 * Request id passed to every LandaviaApi call; the callbacks receive it but do not branch
		 * on it.
		 */
		private static final int GET = 4118;
		private List<Appointment> data;
		/**
		 * Set when a page request starts and cleared in onError or onComplete, so getMore sends
		 * one page request at a time.
		 */
		private boolean loading = false;

		public AppointmentAdapter(Context context, int resource) {
			super(context, resource);
			data = new ArrayList<Appointment>();
		}

		/**
		 * Uses the current size as the offset with pages of 20. For example, after 40 rows are
		 * loaded the request asks for offset 40. A page still loading is not asked for again.
		 */
		public void getMore() {
			if (!loading) {
				loading = true;
				LandaviaApi.getAppointmentList(GET, data.size(), 20, this);
			}
		}

		public void update() {
			if (!data.isEmpty()) {
				data.clear();
			}

			// Redrawing before the request empties the list on screen right away instead of after
			// the response.
			notifyDataSetChanged();
			LandaviaApi.getAppointmentList(GET, 0, 20, this);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are recycled: a new row is inflated and its TextViews cached in a
			// ViewHolder tag only when convertView is null.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = GreenDoctorActivity.this.getLayoutInflater()
						.inflate(R.layout.green_doctor_item, null);

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.phone = (TextView) convertView.findViewById(R.id.phone);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Appointment appointment = data.get(position);

			holder.name.setText("预约人：" + appointment.getUser_name());
			holder.phone.setText("电话：" + appointment.getUser_phone());
			// appointment_time is turned into readable text through UtilsMethod.TimeStamp2Date.
			holder.time.setText("预约时间："
					+ UtilsMethod.TimeStamp2Date(appointment
							.getAppointment_time()));

			return convertView;
		}

		@Override
		public void onError(int id, int code, String msg) {
			loading = false;
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onDao(int id, JSONObject data) {
			List<Appointment> list = JsonToModel.getAppointmentList(data);
			// this.data is needed because the parameter named data shadows the field; rows are
			// appended, so each page adds to what is already loaded.
			this.data.addAll(list);
		}

		@Override
		public void onComplete(int id) {
			// Clearing the flag here lets the next scroll to the end request another page; an
			// empty result leaves null_tv visible.
			loading = false;
			lv.noticeRefreshComplete();
			notifyDataSetChanged();
			if (data.isEmpty()) {
				null_tv.setVisibility(View.VISIBLE);
			} else {
				null_tv.setVisibility(View.GONE);
			}
		}

		class ViewHolder {
			TextView name;
			TextView time;
			TextView phone;

		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		adapter.update();
	}

	@Override
	public void onLastItemVisible() {
		adapter.getMore();
	}
}
