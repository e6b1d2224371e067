/*
 * Shows a paged, pull-to-refresh list of product records for one product type and sales type,
 * fetched through LandaviaApi in pages of 20. Network callbacks arrive on the adapter, which only
 * forwards them to MyHandler as messages. MyHandler appends parsed records to receivedProducts and
 * signals the second handler, which swaps that list into the adapter and allows the next page. The
 * ProductType, SalesType and identify arguments are read in onCreate and go into every request.
 * The buy and sale buttons stack a fresh copy of this fragment with the chosen sales type, and a
 * return from the camera screen triggers a refresh.
 */
package com.landavia.westerndoctorservice.client.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.ProductModel;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Suppresses the lint warning about Handler inner classes; both handlers here are such classes.
 */
@SuppressLint("HandlerLeak")
public class ProductFragment extends Fragment implements View.OnClickListener,PullToRefreshBase.OnLastItemVisibleListener,PullToRefreshBase.OnRefreshListener<ListView>,AdapterView.OnItemClickListener {

	/**
	 * Set in onViewCreated; onCreateView declares a local of its own with this name.
	 * onActivityResult relies on this field.
	 */
	PullToRefreshListView listView;

	RadioButton buy,sale;

	private ProductAdapter adapter;

	/**
	 * Wait dialog, shown by update() only while loadMessage is true and closed by a
	 * REFRESH_COMPLETE message or by onError.
	 */
	private Dialog dialog;
	/**
	 * Request id given to LandaviaApi and echoed back as what. It travels in msg.arg2, so it can
	 * share the value 1 with REFRESH_COMPLETE, which travels in arg1.
	 */
	private final int Network_Get_Product = 1;
	/**
	 * Values for msg.arg1 in MyHandler: REFRESH_ADAPTER marks a page of JSON data,
	 * REFRESH_COMPLETE the end of a request.
	 */
	private static final int REFRESH_ADAPTER = 0;
	private static final int REFRESH_COMPLETE = 1;
	private MyHandler mHandler;

	/**
	 * Gate for paging. It is false until a page has been shown and is set false again when
	 * updateMore sends a request. NOTIFY or onError set it true, so updateMore sends no second
	 * next-page request while one is pending.
	 */
	private boolean isLoaded = false;
	/**
	 * On NOTIFY the adapter is pointed at receivedProducts. From then on the adapter and
	 * receivedProducts are one list: update() clearing it empties receivedProducts, and later
	 * pages append to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case NOTIFY:

				adapter.list = receivedProducts;
				adapter.notifyDataSetChanged();
				isLoaded = true;
				break;
			default:
				break;
			}

		};
	};

	/**
	 * Passed to every request and to the fragments that onClick creates.
	 */
	private String identify;

	/**
	 * Implemented by the host activity. onAttach binds it, and the buy and sale clicks call it
	 * after adding the new fragment.
	 */
	public interface ChangeTitle {
		public void changeTitle();
	}

	ChangeTitle changeTitleListener;

	/**
	 * Read from the arguments in onCreate. Both default to 0, and for salesType 0 is BUY.
	 */
	private int productType = 0;
	private int salesType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new MyHandler();
		// Without arguments the defaults stay in place and identify stays null.
		Bundle bundle = getArguments();
		if (bundle != null) {
			productType = bundle.getInt("ProductType", 0);
			salesType = bundle.getInt("SalesType", 0);
			identify = bundle.getString("identify");
		}
		adapter = new ProductAdapter();
		dialog = LandaviaApplication.getInstance().createWaitDialog(
				getActivity());
		// The first page is requested before any view exists. Its rows land in the adapter that
		// onViewCreated attaches later.
		adapter.update();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.fragment_product, container, false);
		PullToRefreshListView listView=(PullToRefreshListView) view.findViewById(R.id.list);
		// The pull list shows this view whenever the adapter is empty.
		listView.setEmptyView(getActivity().getLayoutInflater().inflate(R.layout.notice_product_no_data, container, false));
		buy=(RadioButton) view.findViewById(R.id.buy);
		sale=(RadioButton) view.findViewById(R.id.sale);
		buy.setOnClickListener(this);
		sale.setOnClickListener(this);
		// Checks the button that matches the current sales type; any other value leaves both
		// buttons unchecked.
		if (salesType == BUY) {
			buy.setChecked(true);
		} else if (salesType == SALE) {
			sale.setChecked(true);
		}

		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.findViewById(R.id.camera).setOnClickListener(this);
		view.findViewById(R.id.buy).setOnClickListener(this);
		view.findViewById(R.id.sale).setOnClickListener(this);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setAdapter(adapter);
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * Read by update(): the wait dialog appears only on the first load, because update() sets this
	 * false after showing it.
	 */
	public boolean loadMessage = true;

	/**
	 * Buy and sale add a new ProductFragment in R.id.product_sales with the same product type and
	 * identify but the chosen sales type, and this fragment stays in place. Camera starts
	 * CaptureProductActivity for a result under request code OPREDEVICE.
	 */
	public void onClick(View v) {
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		Fragment fm=new ProductFragment();
		ft.add(R.id.product_sales,fm);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.buy:
			handler.sendEmptyMessage(0);
			bundle.putInt("ProductType", productType);
			bundle.putInt("SalesType", BUY);
			bundle.putString("identify", identify);
			fm.setArguments(bundle);
			ft.commit();
			buy.setChecked(true);
			changeTitleListener.changeTitle();
			break;
		case R.id.sale:
			bundle.putInt("ProductType", productType);
			bundle.putInt("SalesType", SALE);
			bundle.putString("identify", identify);
			fm.setArguments(bundle);
			ft.commit();
			sale.setChecked(true);
			changeTitleListener.changeTitle();
			break;
		case R.id.camera:
			Intent intent = new Intent(getActivity(),
					CaptureProductActivity.class);
			intent.putExtra("ProductType", productType);
			intent.putExtra("SalesType", salesType);
			startActivityForResult(intent, OPREDEVICE);
			break;
		}
	}
	/**
	 * Refreshes the list on any return, whatever the request or result code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		listView.aotoRefresh();
	}
	/**
	 * Holds the rows and listens for every page request. Its callbacks only post messages to
	 * MyHandler, so new rows appear after MyHandler and the NOTIFY handler have run.
	 */
	private class ProductAdapter extends BaseAdapter implements NetworkListener {

		private List<ProductModel> list = new LinkedList<ProductModel>();
		/**
		 * Page size. Each request asks for 20 records, and updateMore treats fewer than 20 rows as
		 * the last page.
		 */
		private final int offset = 20;
		private LayoutInflater inflater;

		public ProductAdapter() {
			inflater = getActivity().getLayoutInflater();
		}

		public void clear() {
			list.clear();
		}

		/**
		 * Restarts from offset 0. It clears the current rows, shows the wait dialog on the first
		 * call only, redraws the empty list and requests the first 20 records.
		 */
		public void update() {
			if (!list.isEmpty())
				list.clear();

			if (loadMessage) {
				dialog.show();
				loadMessage = false;
			}
			notifyDataSetChanged();
			LandaviaApi.getDeviceRecordList(productType, salesType, identify, 0,
					offset, Network_Get_Product, this);
		}

		/**
		 * Uses the row count as the offset: with 40 rows, the request starts at 40 and asks for 20
		 * more. Nothing is sent with fewer than 20 rows or while the previous page has not been
		 * shown.
		 */
		public void updateMore() {
			int num = list.size();
			if (num >= offset) {
				if (isLoaded) {
					LandaviaApi.getDeviceRecordList(productType, salesType,
							identify, num, offset, Network_Get_Product, this);
					isLoaded = false;
				}
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {

			return list.get(position);
		}

		public long getItemId(int position) {

			return 0;
		}

		/**
		 * A recycled view already carries its holder as tag. A new view gets a holder when it is
		 * inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			HoldView hold = null;
			if (convertView != null) {
				hold = (HoldView) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_product_item,
						parent, false);
				hold = new HoldView();
				hold.numberView = (TextView) convertView
						.findViewById(R.id.number);
				hold.dateView = (TextView) convertView.findViewById(R.id.date);
				hold.stateView = (TextView) convertView
						.findViewById(R.id.state);
				hold.layout = (RelativeLayout) convertView
						.findViewById(R.id.layout);
				hold.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				convertView.setTag(hold);
			}
			final ProductModel model = (ProductModel) getItem(position);

			// An empty box number marks a single device. The row shows the device number, hides
			// the arrow and clears the background and click handler, which a recycled row may
			// still carry from a box row.
			if (model.getBoxNumber().equals("")) {
				hold.numberView.setText(getProductName()
						+ model.getDeviceNO());
				hold.arrow.setVisibility(View.INVISIBLE);
				hold.layout.setBackgroundDrawable(null);
				hold.layout.setOnClickListener(null);
			} else {
				// Box rows get the arrow, a selector background and a click that opens
				// BoxDeviceListActivity for that box.
				hold.numberView.setText("箱号  " + model.getBoxNumber());

				hold.arrow.setVisibility(View.VISIBLE);
				hold.layout
						.setBackgroundResource(R.drawable.box_item_back_selector);
				hold.layout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								BoxDeviceListActivity.class);
						intent.putExtra("boxNumber",
								adapter.list.get(position).getBoxNumber());
						// salesType is sent as a string, so 1 becomes "1".
						intent.putExtra("recordType", salesType + "");
						LandaviaApplication.getInstance().startActivity(
								getActivity(), intent);
					}
				});
			}

			hold.dateView.setText(UtilsMethod.TimeStamp2Date(model
					.getLastTime()));

			// Status 1 hides the label. Any other status, including values outside 0 to 8, shows a
			// label from getStateTypeName.
			final int stateType = model.getStatus();
			if (stateType != 1) {
				hold.stateView.setText(getStateTypeName(stateType));
				hold.stateView.setVisibility(View.VISIBLE);
			} else {
				hold.stateView.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class HoldView {
			TextView numberView;
			TextView dateView;
			TextView stateView;
			RelativeLayout layout;
			ImageView arrow;
		}

		/**
		 * Maps status codes 0 to 8 to display labels; any other code gets the same label as 0.
		 */
		private String getStateTypeName(int state) {
			String name = "不可售";
			switch (state) {
			case 0:
				name = "不可售";
				break;
			case 1:
				name = "可销售";
				break;
			case 2:
				name = "售出中";
				break;
			case 3:
				name = "已售出";
				break;
			case 4:
				name = "退货中";
				break;
			case 5:
				name = "已退货";
				break;
			case 6:
				name = "已绑定";
				break;
			case 7:
				name = "已解绑 ";
				break;
			case 8:
				name = "已收回";
				break;
			default:
				name = "不可售";
				break;

			}
			return name;
		}

		private String getProductName() {
			return "编码  ";
		}

		public void onError(int what, int code, String message) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			if (dialog.isShowing())
				dialog.dismiss();
			// A failed page may be asked for again.
			isLoaded = true;
		}

		/**
		 * Hands the JSON to MyHandler with arg1 REFRESH_ADAPTER and the request id in arg2.
		 */
		public void onDao(int what, JSONObject jo) {
			Message msg = new Message();
			msg.arg1 = REFRESH_ADAPTER;
			msg.arg2 = what;
			msg.obj = jo;
			mHandler.sendMessage(msg);

		}

		@Override
		public void onComplete(int what) {
			Message msg = new Message();
			msg.arg1 = REFRESH_COMPLETE;
			msg.arg2 = what;
			mHandler.sendMessage(msg);
		}

	}

	// arg1 tells data from completion, arg2 carries the request id
	private class MyHandler extends Handler {

		/**
		 * A data message for Network_Get_Product appends the parsed records and sends NOTIFY. When
		 * parsing gives null, nothing is added and no NOTIFY is sent, so isLoaded is not reset. A
		 * completion message closes the wait dialog.
		 */
		@Override
		public void handleMessage(Message msg) {
			int what = msg.arg2;
			switch (msg.arg1) {
			case REFRESH_ADAPTER: {
				JSONObject jo = (JSONObject) msg.obj;
				switch (what) {

				case Network_Get_Product:
					if (JsonToModel.getDeviceRecordList(jo) != null) {
						receivedProducts.addAll(JsonToModel.getDeviceRecordList(jo));
						handler.sendEmptyMessage(NOTIFY);
						super.handleMessage(msg);
					}
					// Returns early, so the super call at the end of the method is skipped.
					return;
				default:
					super.handleMessage(msg);
					return;
				}
			}
			case REFRESH_COMPLETE:
				dialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Sales-type values carried in the SalesType argument and extra.
	 */
	private static final int BUY = 0;
	private static final int SALE = 1;

	/**
	 * Request code for the capture activity.
	 */
	private static final int OPREDEVICE = 9;
	/**
	 * The what value for the display handler, which is separate from MyHandler.
	 */
	private static final int NOTIFY = 3;

	/**
	 * Collects every parsed page and becomes the adapter's list on the first NOTIFY.
	 */
	private List<ProductModel> receivedProducts = new LinkedList<ProductModel>();

	public void onLastItemVisible() {
		adapter.updateMore();
	}
	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		handler.postDelayed(new Runnable() {
            public void run() {
				refreshView.noticeRefreshComplete();
            }
        }, 500);
		adapter.update();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empties the adapter's list, then calls NetworkHttp.cancelAll.
		adapter.clear();
		NetworkHttp.cancelAll();
	}
	/**
	 * For rows with a box number, opens the same box detail screen as a box row's own click.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!adapter.list.get(position).getBoxNumber().equals("")) {
			Intent intent = new Intent(getActivity(), BoxDeviceListActivity.class);
			intent.putExtra("boxNumber",
					adapter.list.get(position).getBoxNumber());
			intent.putExtra("recordType", salesType + "");
			LandaviaApplication.getInstance().startActivity(getActivity(),
					intent);
		}
	}

	/**
	 * If the host does not implement ChangeTitle, the cast fails, the exception is only logged and
	 * changeTitleListener stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			changeTitleListener = (ChangeTitle) activity;
		} catch (Exception e) {
			Log.e("ChangeTitle", "你可能忘记继承更改标题的接口");
		}

	}
}
