/*
 * Lets the user pick a hospital by region and returns that choice to the calling activity. On
 * start it builds a three-level province/city/area picker from the bundled city.json asset. If a
 * network is active, it also asks LandaviaApi for the device's location; when that reply
 * completes, the city id becomes area_id and the first page of hospitals loads. Choosing an area
 * in the picker also sets area_id and reloads. Hospital pages arrive in onDao, which appends them,
 * and onComplete redraws the list; tapping a row puts the hospital name and id in the result and
 * finishes.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.HospitalOfCity;
import com.landavia.westerndoctorservice.model.IPForArea;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.widget.listviewcity.OptionsPickerView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用医院选择
 * 
 */
public class SelectDoctorActivity extends SwipeBackActivity implements
		View.OnClickListener, NetworkListener,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
	/**
	 * Both flags are passed to LandaviaApi and come back to onDao/onComplete, which use them to
	 * tell a hospital-list response from an IP-location response.
	 */
	private static final int HOSPITALLIST = 0x200;
	private static final int IP = 0x1000;
	/**
	 * Pull-to-refresh list: pulling down calls onRefresh, and reaching the last row calls
	 * onLastItemVisible.
	 */
	private PullToRefreshListView list;
	private HCAdapter adapter;
	private ToolBar bar;

	private TextView tv_address;

	// 选项选择器
	private OptionsPickerView<String> mOpv;

	/**
	 * Display names in parallel lists: mListProvince[i] is province i, mListCiry[i][j] is city j
	 * of it, mListArea[i][j][k] is area k of that city; the picker's selected indexes are read
	 * straight into these lists.
	 */
	private ArrayList<String> mListProvince = new ArrayList<String>();
	private ArrayList<ArrayList<String>> mListCiry = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<ArrayList<String>>> mListArea = new ArrayList<ArrayList<ArrayList<String>>>();

	/**
	 * Ids in the same nested shape as the name lists, so the same (i, j, k) index finds the id of
	 * the name shown.
	 */
	private ArrayList<String> mListIDProvince = new ArrayList<String>();
	private ArrayList<ArrayList<String>> mListIDCity = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<ArrayList<String>>> mListIDArea = new ArrayList<ArrayList<ArrayList<String>>>();

	// 初始化数据转为JSON对象
	private JSONObject mJsonObj;
	private ConnectivityManager mConnectivityManager = null; // 存取系统网络服务
	private NetworkInfo mActiveNetInfo = null; // 表示任意一种Type的网络状态
	/**
	 * Set by onDao from the IP reply and read by onComplete under the same flag, so onDao must run
	 * first for that request.
	 */
	IPForArea ipforarea;
	/**
	 * Region id sent with every hospital-list request; set from the IP lookup's city id or the
	 * picker's area id, and null until either sets it.
	 */
	private String  area_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_doctor);
		this.init();
		
		// Builds mOpv during onCreate, so it exists before any click on the address row reaches
		// onClick.
		selectArea();
		mConnectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE); // 得到系统网络服务
		mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo(); // 获取当前活动网络信息
		// With no active network only a toast is shown, with the local address appended (a null
		// result prints as "null"); no hospitals load until an area is picked.
		if (mActiveNetInfo == null) {
			Toast.makeText(this, "当前网络不可用" + this.getLocalIPAddress(),
					Toast.LENGTH_SHORT).show();
		} else {
			// The reply comes back to onDao/onComplete with flag IP, which fills the address text
			// and starts the first hospital load.
			LandaviaApi.getIP("", IP, this);
		}

	}

	private void init() {
		bar = (ToolBar) this.findViewById(R.id.toolbar);
		bar.setBackListener(new onBackListener() {
			@Override
			public void onToolbarBackClick() {
				SelectDoctorActivity.this.finish();
			}
		});
		this.findViewById(R.id.address_layout).setOnClickListener(this);
		this.tv_address = (TextView) findViewById(R.id.tv_address);

		list = (PullToRefreshListView) this.findViewById(R.id.list_doctor);
		adapter = new HCAdapter();
		list.setAdapter(adapter);
		// Returns the tapped hospital's name and id as extras with RESULT_OK, then closes through
		// the application's finishActivity.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("hospital_name",
						adapter.data.get(position).getHospital_name());
				intent.putExtra("hospital_id",
						adapter.data.get(position).getId());
				SelectDoctorActivity.this.setResult(
						RESULT_OK, intent);
				LandaviaApplication.getInstance().finishActivity(
						SelectDoctorActivity.this);
			}
		});
		list.setOnRefreshListener(this); // 刷新监听
		list.setOnLastItemVisibleListener(this); // 上拉加载更多监听

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 地区选择
		case R.id.address_layout: {
			mOpv.show();
			break;
		}

		}
	}

	/**
	 * 获得本机IP地址
	 */
	public String getLocalIPAddress() {
		try {
			// Walks every interface and each of its addresses and returns the first that is
			// neither loopback nor link-local; it may be IPv4 or IPv6 depending on order. Null
			// when none qualifies or enumeration throws.
			for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface
					.getNetworkInterfaces(); mEnumeration.hasMoreElements();) {
				NetworkInterface intf = mEnumeration.nextElement();
				for (Enumeration<InetAddress> enumIPAddr = intf
						.getInetAddresses(); enumIPAddr.hasMoreElements();) {
					// 跳过回环地址和链路本地地址
					InetAddress inetAddress = enumIPAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			Log.e("Error", e.toString());
		}
		return null;
	}

	private void selectArea() {
		// initJsonData must run first: it fills mJsonObj, which initJsonDatas reads and then
		// clears.
		this.initJsonData();
		this.initJsonDatas();
		mOpv = new OptionsPickerView<String>(this);
		mOpv.setTitle("选择城市");
		// 三级联动效果
		mOpv.setPicker(mListProvince, mListCiry, mListArea, mListIDProvince,
				mListIDCity, mListIDArea, true);
		// Turns off wrap-around on all three wheels.
		mOpv.setCyclic(false, false, false);
		// 设置默认选中的三级项目
		mOpv.setSelectOptions(0, 0, 0);
		// 监听确定选择按钮
		mOpv.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// 返回的分别是三个级别的选中位置
				String tx = mListProvince.get(options1)
						+ mListCiry.get(options1).get(option2)
						+ mListArea.get(options1).get(option2).get(options3);

				// The district-level id becomes area_id, whereas the IP path uses a city id; for
				// selection (1, 0, 2) the id is mListIDArea[1][0][2].
				SelectDoctorActivity.this.area_id = mListIDArea
						.get(options1).get(option2).get(options3)
						;
				// The label joins province, city and area names with no separator.
				SelectDoctorActivity.this.tv_address.setText(tx);
				// Dialog 15 is the loading dialog that onError and onComplete remove.
				showDialog(15);
				// Clears the list and requests the first page for the new area_id.
				adapter.refresh();
			}

		});

	}

	@Override
	public void onError(int flag, int code, String msg) {
		// A failed request only hides the loading dialog and stops the refresh spinner; already
		// loaded rows stay.
		this.removeDialog(15);
		this.list.noticeRefreshComplete();
	}

	@Override
	public void onDao(int flag, JSONObject data) {
		// Rows are only appended here; refresh empties data before asking for page one, so each
		// later page adds to what earlier pages loaded.
		if(flag == HOSPITALLIST){
			List<HospitalOfCity> temp = JsonToModel
					.getHospitaOfCitylList(data);
			if(temp != null){
				adapter.data.addAll(temp);
			}
			
		}
		if(flag==IP){
			ipforarea = JsonToModel.getIPArea(data);
			
		}
		

	}

	@Override
	public void onComplete(int id) {
		this.removeDialog(15);
		switch (id) {
		case HOSPITALLIST: {
			this.removeDialog(15);
			if (adapter.data.size() <= 0) {
				Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
			}
			// The adapter is notified here rather than in onDao, so new rows show once the request
			// has completed.
			adapter.notifyDataSetChanged();
			this.list.noticeRefreshComplete();
			break;
		}
		case IP:{
			// Shows province plus city name; the city id, not an area id, becomes the list filter.
			tv_address.setText(ipforarea.getProvince_name()+ipforarea.getCity_name());
			this.area_id =ipforarea.getCity_id();
			adapter.refresh();
			break;
		}
		}
	}

	@Override
	public void onLastItemVisible() {
		adapter.getMore();
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		adapter.refresh();
	}

	// 把城市数据当作Asset资源来读取
	private void initJsonData() {
		// Reads the whole asset into one string before parsing; on IOException or JSONException
		// mJsonObj stays null.
		StringBuffer sb = new StringBuffer();
		try {
			InputStream is = getAssets().open("city.json");
			int len = -1;
			char[] buf = new char[1024];
			// The asset is decoded as GBK as one stream, so no character is split between reads;
			// it must be stored in that encoding.
			InputStreamReader reader = new InputStreamReader(is, "GBK");
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			is.close();

			mJsonObj = new JSONObject(sb.toString());

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initJsonDatas() {
		try {
			JSONArray jsonArray = mJsonObj.getJSONArray("data");
			// For each province, builds its city and area lists, then appends names and ids at the
			// same index in all six lists. Example: a first province with two cities of 3 and 5
			// areas gives mListCiry[0] two names and mListArea[0] lists of sizes 3 and 5.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonP = jsonArray.getJSONObject(i);// 每个省的json对象
				String province = jsonP.getString("name");// 省名字
				String idprovince = jsonP.getString("id");
				ArrayList<String> options2Items_01 = new ArrayList<String>();
				ArrayList<ArrayList<String>> options3Items_01 = new ArrayList<ArrayList<String>>();

				ArrayList<String> options2Items_01_id = new ArrayList<String>();
				ArrayList<ArrayList<String>> options3Items_01_id = new ArrayList<ArrayList<String>>();

				JSONArray jsonCs = jsonP.getJSONArray("child");// 当前省的市
				for (int j = 0; j < jsonCs.length(); j++) {
					JSONObject jsonC = jsonCs.getJSONObject(j);
					String city = jsonC.getString("name");// 市名字
					String idcity = jsonC.getString("id");
					options2Items_01.add(city);
					options2Items_01_id.add(idcity);

					ArrayList<String> options3Items_01_01 = new ArrayList<String>();
					ArrayList<String> options3Items_01_01_id = new ArrayList<String>();

					JSONArray jsonAs = jsonC.getJSONArray("child");// 当前市的区
					for (int k = 0; k < jsonAs.length(); k++) {
						JSONObject jsona = jsonAs.getJSONObject(k);
						String area = jsona.getString("name");
						String idarea = jsona.getString("id");
						options3Items_01_01.add(area);
						options3Items_01_01_id.add(idarea);
					}
					options3Items_01.add(options3Items_01_01);

					options3Items_01_id.add(options3Items_01_01_id);
				}

				/**
				 * 添加城市数据
				 */
				mListProvince.add(province);
				mListCiry.add(options2Items_01);

				mListArea.add(options3Items_01);

				this.mListIDProvince.add(idprovince);
				this.mListIDCity.add(options2Items_01_id);

				this.mListIDArea.add(options3Items_01_id);

			}

		} catch (JSONException e) {
			// Provinces finished before a JSONException stay; the one being parsed is dropped,
			// since its lists are added only at the end of its loop.
			e.printStackTrace();
		}
		// Releases the parsed JSON once its data is copied into the lists.
		mJsonObj = null;
	}

	/**
	 * Holds the loaded hospitals and requests them from LandaviaApi in pages of 20 by offset.
	 */
	private class HCAdapter extends BaseAdapter {
		/**
		 * Row count that must be reached before getMore asks for another page.
		 */
		private int max = 20;
		// 数据存储
		private List<HospitalOfCity> data;
		private LayoutInflater inflater;

		public HCAdapter() {
			data = new ArrayList<HospitalOfCity>();
			this.inflater = getLayoutInflater();
		}

		/**
		 * 刷新第一页数据
		 */

		public void refresh() {

			// Clearing and notifying first empties the view while page one (offset 0, 20 rows) is
			// requested.
			data.clear();
			this.notifyDataSetChanged();
			LandaviaApi
					.hospitalList(0, 20, SelectDoctorActivity.this.area_id,
							HOSPITALLIST, SelectDoctorActivity.this);

		}

		/**
		 * 获取下一页
		 */
		public void getMore() {
			// The next page starts at offset data.size() and is requested only once at least 20
			// rows exist, so a first page under 20 ends paging; with 40 rows loaded it asks for
			// offset 40, 20 rows.
			if (data.size() >= max) {
				LandaviaApi
						.hospitalList(data.size(), 20,
								SelectDoctorActivity.this.area_id, HOSPITALLIST,
								SelectDoctorActivity.this);
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			HospitalOfCity d = data.get(position);
			// Recycled rows reuse the ViewHolder stored in the tag, so findViewById runs once per
			// inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_hospital, null);
				viewHolder.hospital_name = (TextView) convertView
						.findViewById(R.id.hospital_name);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.hospital_name.setText(d.getHospital_name());
			return convertView;
		}

		class ViewHolder {
			public TextView hospital_name;

		}

	}

}
