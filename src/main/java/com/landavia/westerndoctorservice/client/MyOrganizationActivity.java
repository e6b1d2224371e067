/*
 * Lists organizations in a pull-to-refresh list, filtered by the radio group into type "1", "2" or
 * "3", and opens a detail screen for a tapped row. OrgAdapter owns the rows. refresh clears them
 * and asks LandaviaApi for the first 20, and getMore asks for the next page when the last row
 * becomes visible. onDao appends each parsed page to the same list. onComplete then redraws the
 * list, removes the waiting dialog and toggles the empty-state text. Row logos are loaded on
 * demand and kept on each Organization object.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshAndSwipeListView;
import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.Organization;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyOrganizationActivity extends SwipeBackActivity implements onBackListener, NetworkListener, PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener {

	RadioGroup rg;
	private OrgAdapter adapter;
	private PullToRefreshAndSwipeListView listView;
	private ToolBar bar;
	private TextView no_data;
	/**
	 * Request id sent with every hospital-list call so the callbacks can recognise its replies.
	 */
	private static final int GETHOS = 2;
	
	/**
	 * The current filter, sent with each request; it starts as "1" and only the radio group
	 * listener changes it.
	 */
	private String type="1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_organization);
		bar = (ToolBar) findViewById(R.id.myorg_bar);
		bar.setBackListener(this);
		listView = (PullToRefreshAndSwipeListView) findViewById(R.id.myorg_list);
		no_data = (TextView) findViewById(R.id.no_data);
		adapter = new OrgAdapter();
		rg = (RadioGroup) findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_manage:
					type="1";
					break;
				case R.id.rb_belong:
					type="2";
					break;
				case R.id.rb_community:
					type="3";
					break;
				}
				// Changing the filter reloads from the first page, so rows of the old filter are
				// dropped before the new ones arrive.
				adapter.refresh();
			}
		});
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyOrganizationActivity.this, OrganizationDetailsActivity.class);
				// The detail screen receives only these four values, not the Organization object
				// itself.
				Organization organization = adapter.data.get(position);
				intent.putExtra("hos", organization.getName());
				intent.putExtra("grade", organization.getGrade());
				intent.putExtra("area", organization.getArea());
				intent.putExtra("nature", organization.getIsPrivate());
				LandaviaApplication.getInstance().startActivity(MyOrganizationActivity.this, intent);
			}
		});
		adapter.refresh();
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(this);
	}

	private class OrgAdapter extends BaseAdapter {
		/**
		 * The page size: a next page is asked for once the rows held fill at least one page.
		 */
		private int max = 20;
		private List<Organization> data = new ArrayList<Organization>();
		private LayoutInflater inflater = getLayoutInflater();

		public void refresh() {
			// Removing the list from itself empties it. Notifying right away makes the view show
			// no rows while the first page loads.
			data.removeAll(data);
			showDialog(15);
			OrgAdapter.this.notifyDataSetChanged();
			LandaviaApi.getHospitalList(type, GETHOS, MyOrganizationActivity.this, 0, 20);
		}

		public void getMore() {
			if (data.size() >= max) {
				LandaviaApi.getHospitalList(type, GETHOS, MyOrganizationActivity.this, data.size(), 20);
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Organization org = data.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.org_item, null);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.org_icon);
				viewHolder.org_name = (TextView) convertView.findViewById(R.id.org_name);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			if (org.getBt() != null) {
				// The corner radius is half the larger side; for example, an 80x60 logo gets
				// radius 40.
				viewHolder.icon.setImageBitmap(BitmapUtils.toRoundCorner(org.getBt(), Math.max(org.getBt().getHeight(), org.getBt().getWidth()) / 2));
			} else {
				// With no cached bitmap the logo is fetched. The callback stores it on org, so
				// later getView calls for this row take the branch above instead of loading it
				// again.
				NetworkHttp.getBitmapFromNetwork(position, LandaviaApplication.getInstance().saveUserImg(), org.getLogo(), new ImageLoaderListener() {

					@Override
					public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
						OrgAdapter.this.notifyDataSetChanged();
						org.setBt(imageBitmap);
					}
				});
			}
			viewHolder.org_name.setText(org.getName());
			return convertView;
		}

		/**
		 * Holds the row's views so that a recycled convertView skips the findViewById lookups.
		 */
		class ViewHolder {
			public ImageView icon;
			public TextView org_name;
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		removeDialog(15);
		LandaviaApplication.getInstance().handlerError(this, code, msg);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		if (GETHOS == id) {
			// A page that parses to null adds nothing. Any other page is appended after the rows
			// already held, which is how getMore pages build up.
			if (JsonToModel.getOrgList(data) != null) {
				adapter.data.addAll(JsonToModel.getOrgList(data));
			}
		}
	}

	@Override
	public void onComplete(int id) {
		if (GETHOS == id) {
			adapter.notifyDataSetChanged();
			removeDialog(15);
		}
		// This runs for every id, so the empty-state text follows the row count after each
		// completed request.
		if (adapter.data.size() > 0) {
			no_data.setVisibility(View.GONE);
		} else {
			no_data.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> mOnRefreshListener) {
		// The refresh indicator closes after a fixed 500 ms, whether or not the reload has
		// finished by then.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				listView.noticeRefreshComplete();
			}
		}, 500);
		adapter.refresh();
	}

	@Override
	public void onLastItemVisible() {
		adapter.getMore();
	}
}
