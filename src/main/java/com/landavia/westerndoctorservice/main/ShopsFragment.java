/*
 * Shows a pull-to-refresh, paged list of goods, with a tappable header row for adding a product;
 * the integer "id" argument decides which source is queried and what each row shows. A pull or an
 * automatic refresh calls the adapter's update(), which empties the list and requests the first
 * page, and reaching the last row calls updateMore() for the next page. Network callbacks in the
 * adapter post Messages to MyHandler, which appends parsed goods or, when a request ends, switches
 * between the list and the message layout. Row images download to a file cache and are decoded on
 * a later redraw.
 */
package com.landavia.westerndoctorservice.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.client.goods.AddProductActivity;
import com.landavia.westerndoctorservice.client.goods.ProductFragment;
import com.landavia.westerndoctorservice.client.goods.ProductSalesActivity;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.MianGoodsModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ShopsFragment extends Fragment implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener{
	/**
	 * Created in onCreateView, so its messages are handled on the main thread; onDao and
	 * onComplete pass results through it before the list or the views change.
	 */
	private MyHandler mHandler;
	/**
	 * Values for Message.arg1 that choose what MyHandler does; the request id travels separately
	 * in arg2.
	 */
	private static final int REFRESH_ADAPTER = 0; // 更新Adapter
	private static final int REFRESH_COMPLETE = 1; // 恢复刷新
	/**
	 * Request ids given to LandaviaApi and passed back to the listener callbacks; which one is
	 * used depends on whether id is below 2.
	 */
	private static final int GETGOODSLIST = 8; // 获取商品列表
	public static final int GETSUNUNIONGOODSLIST = 9; // 获取商品

	private PullToRefreshListView goods_list;
	private PomotionClientAdapter adapter;
	private String typeid;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment needs arguments carrying an int "id", which selects the API and the row
		// text for its whole life.
		mHandler = new MyHandler();
		id = getArguments().getInt("id");
		typeid=getArguments().getString("typeid");
		return inflater.inflate(R.layout.fragment_sales, container 
				 ,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		goods_list = (PullToRefreshListView) view
				.findViewById(R.id.goods_list);
		glayout_message=(RelativeLayout)view.findViewById(R.id.glayout_message);
		gmessage1=(TextView)view.findViewById(R.id.gmessage1);
		gmessage2=(TextView)view.findViewById(R.id.gmessage2);
		gimg=(ImageView)view.findViewById(R.id.gimg);
		// Tapping the message image retries by starting a refresh, which reaches update() through
		// onRefresh.
		gimg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goods_list.aotoRefresh();
			}
		});
		// The header takes the first list position, so item clicks read list entry position - 1.
		goods_list.addHeaderView(addListViewHeaderView());
		adapter = new PomotionClientAdapter();
		goods_list.setAdapter(adapter);
		goods_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
					// Only id below 2 opens a detail screen; e.g. a click at position 3 opens
					// entry 2 of adapter.list, passing its identify and name.
					if(id<2){
						Bundle b = new Bundle();
						Intent  iProductFragment = new Intent(getActivity(),
								ProductSalesActivity.class);
						b.putInt("ProductType", id);
						b.putInt("SalesType", 0);
						b.putString("identify", adapter.list.get(position - 1).getIdentify());
						b.putString("tileName", adapter.list.get(position - 1).getName());
						iProductFragment.putExtras(b);
						startActivity(iProductFragment);
					}
			}
			
			
		});
		goods_list.setOnRefreshListener(this);
		goods_list.setOnLastItemVisibleListener(this);
		// Fires onRefresh at once, so the first page loads as soon as the view appears.
		goods_list.aotoRefresh();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// Add_Product is the id given to the header view, so this case handles taps on the header
		// row.
		case Add_Product:
			intent = new Intent(getActivity(), AddProductActivity.class);
			 intent.putExtra("ProductType", 0);
			intent.putExtra("SalesType", 1);
			
			break;		
		case R.id.product:
			intent = new Intent(getActivity(), ProductSalesActivity.class);
			intent.putExtra("ProductType", 0);
			intent.putExtra("SalesType", 1);
			// For id below 2, the ProductSalesActivity intent built above is dropped and replaced
			// by one for ProductFragment, with the fragment's own id as ProductType.
			if(id<2){
			Bundle b = new Bundle();
			intent = new Intent(getActivity(), ProductFragment.class);
			b.putInt("ProductType", id);
			b.putInt("SalesType", 0);
			intent.putExtras(b);
			}
			break;
		}
		LandaviaApplication.getInstance().startActivity(getActivity(), intent);

	}
	
	/**
	 * Read from the "id" argument; below 2 selects the product API, the sales-total row text and
	 * item-click navigation; otherwise the goods list API and the remark text are used.
	 */
	private int id;
	private RelativeLayout glayout_message;
	private TextView gmessage1,gmessage2;
	private ImageView gimg;
	private Handler handler = new Handler();
	/**
	 * Shown in gmessage2 when a request fails.
	 */
	private String netErrorMsg = "\u70b9\u51fb\u5237\u65b0";
	// 自动加载图片的Adapter
	private class PomotionClientAdapter extends BaseAdapter implements NetworkListener, ImageLoaderListener {
		/**
		 * Rows in the order they arrive; update() empties it and MyHandler appends each page.
		 */
		private List<MianGoodsModel> list = new ArrayList<MianGoodsModel>();
		// 每次性加载总数
		private final int offset = 20;
		// 图片是否下载缓存
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		// 图片是否下载缓存图片名
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		/**
		 * The most recently decoded row bitmap; setHisBitmap clears the previous one before each
		 * decode, and onDestroy clears the last.
		 */
		Bitmap bmp = null;
		/**
		 * Default icon, used as the placeholder while a row's image is missing or still
		 * downloading.
		 */
		Drawable drawable = getActivity().getResources().getDrawable(R.drawable.icon_user_def);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

		private LayoutInflater inflater;

		public PomotionClientAdapter() {
			inflater = getActivity().getLayoutInflater();
		}

		/**
		 * Resets everything before asking for page one. The image maps are keyed by row position,
		 * so old entries would pin old images to new rows, and cancelAll stops pending replies
		 * from adding old results to the new list. The request starts at 0 with page size 20, and
		 * the type is id + 1 as a string, e.g. id 0 sends "1".
		 */
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			NetworkHttp.cancelAll();
			if (!list.isEmpty()) {
				list.clear();
			}
			notifyDataSetChanged();
			if(id<2){
				LandaviaApi.getLandaviaProduct(GETSUNUNIONGOODSLIST, this, String.valueOf(id+1), 0, offset);
			}else{
				LandaviaApi.getGoodsList(GETGOODSLIST, this, String.valueOf(id+1), 0, offset);
			}
		}

		/**
		 * Asks for more only once at least one full page of 20 is loaded, using the current size
		 * as the start; e.g. 40 rows give start 40, count 20. With fewer than 20 rows nothing is
		 * requested, since the first page was already short.
		 */
		public void updateMore() {
			int listsize = list.size();
			if (listsize >= offset){
				if(id<2){
					LandaviaApi.getLandaviaProduct(GETSUNUNIONGOODSLIST, this, String.valueOf(id+1), listsize, offset);
				}else{
					LandaviaApi.getGoodsList(GETGOODSLIST, this,  String.valueOf(id+1), listsize, offset);
				}
			}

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
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the HoldView stored in a recycled row's tag, so the findViewById calls run
			// only when a row is first inflated.
			HoldView hold = null;
			if (convertView != null) {
				hold = (HoldView) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.main_goods_item, parent,
						false);
				hold = new HoldView();
				hold.iv_good_icon = (ImageView) convertView
						.findViewById(R.id.iv_good_icon);
				hold.product_count = (TextView) convertView
						.findViewById(R.id.product_count);
				hold.tv_good_name = (TextView) convertView
						.findViewById(R.id.tv_good_name);
				convertView.setTag(hold);
			}
			MianGoodsModel pm = (MianGoodsModel) getItem(position);
			// Overwrites the model's id with its row position each time the row is drawn.
			pm.setId(position);
			// An empty pic means no image; otherwise a decoded icon already on the model is used
			// before the download cache is tried.
			if (!pm.getPic().equals("")) {
				// 设置商品图片
				if (pm.getIcon() == null) {
					setHisBitmap(position, pm.getPic(), hold);
				} else {
					hold.iv_good_icon.setImageBitmap(pm.getIcon());
				}
			} else {
				// A recycled row may still show another item's picture.
				hold.iv_good_icon.setImageResource(R.drawable.icon_user_def);
			}
			// Products show the fixed sales label, then the total and the unit, e.g. saletotal 12
			// and unit "box" end in "12box"; other goods show their remark.
			if (id < 2) {
				hold.product_count
						.setText("共销售 " + pm.getSaletotal() + pm.getUnit());
			} else {
				hold.product_count.setText(pm.getRemark());
			}
			hold.tv_good_name.setText(pm.getName());
			return convertView;
		}

		// 服务器错误显示该页面
		@Override
		public void onError(int id, int statusCode, String errorMsg) {
			// Hides the list and shows the message layout with both lines, gmessage2 holding
			// netErrorMsg; unlike the empty case in MyHandler, gmessage1 stays visible here.
			goods_list.setVisibility(View.GONE);
			glayout_message.setVisibility(View.VISIBLE);
			gmessage1.setVisibility(View.VISIBLE);
			gmessage2.setText(netErrorMsg);
	}

		@Override
		public void onDao(int id, JSONObject jo) {
			// Packs the response for MyHandler: arg1 says to add rows, arg2 carries the request id
			// and obj the JSON.
			Message m = new Message();
			m.arg1 = REFRESH_ADAPTER;
			m.arg2 = id;
			m.obj = jo;
			mHandler.sendMessage(m);
		}

		@Override
		public void onComplete(int id) {
			// Lets MyHandler choose between the list and the empty message on the main thread; the
			// pull indicator is reset directly here.
			Message m = new Message();
			m.arg1 = REFRESH_COMPLETE;
			m.arg2 = id;
			mHandler.sendMessage(m);
			goods_list.noticeRefreshComplete();
		}

		// 获取on-line图片 & 图片加载异步处理
		private void setHisBitmap(int id, String url, HoldView holder) {
			// itemImagePaths maps a row position to its cached file name; no entry means no
			// download has finished for that position yet.
			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(getActivity(),fileName, 1);
			if (TextUtils.isEmpty(fileName)) {
				// Starts the download and shows the default icon meanwhile; the image appears only
				// on a later getView, prompted by notifyDataSetChanged in the callback.
				NetworkHttp.getFileFromNetwork(getActivity(), id, 1, url,
						true ,new FileLoaderListener() {
					
					@Override
					public void onFileLoadComplete(int id,String path) {
						File file = new File(path);
						if (file.exists()) {
							if (path != null && imagePaths != null
									&& itemImagePaths != null) {
								imagePaths.put(String.valueOf(path), true);
								// Keeps just the part after the last '/', e.g. a path ending in
								// /cache/a1.jpg stores a1.jpg, which getFileCachepath turns back
								// into a full path on the next call.
								String itemImagePath = path.substring(path.lastIndexOf("/")+1);
								itemImagePaths.put(String.valueOf(id),
										itemImagePath);
							}
							notifyDataSetChanged();
						}
					}
				});
				holder.bitmap = bitmapDrawable.getBitmap();
			} else {
				// imagePaths is keyed by the full downloaded path, so this lookup finds the entry
				// only when getFileCachepath rebuilds that same path from the stored name.
				if (imagePaths.get(imgPath)) {
					BitmapUtils.clearBitmap(bmp);
					bmp = BitmapUtils.getSmallBitmap(imgPath);
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();
				}
			}
			// Each branch above sets holder.bitmap first, so the row always gets a copy with its
			// corners rounded at radius 90.
			holder.iv_good_icon.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 90));
		}
		
		/**
		 * Cached child views of one row, stored as the row's tag; bitmap holds the image last
		 * chosen for that row.
		 */
		private class HoldView {
			ImageView iv_good_icon;
			TextView product_count;
			TextView tv_good_name;
			Bitmap bitmap;
		}

		@Override
		public void onImageLoadComplete(int id, Bitmap img, String path) {
			
		}
		
	}

	@Override
	public void onLastItemVisible() {
		// Called when the last row becomes visible; updateMore does nothing until a full page is
		// loaded.
		adapter.updateMore();
	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Both the pull gesture and aotoRefresh arrive here and reload from the first page.
		adapter.update();
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {

			int id = msg.arg2;
			switch (msg.arg1) {
			case REFRESH_ADAPTER:
				JSONObject jo = (JSONObject) msg.obj;
				// Rows are only ever appended; update() empties the list beforehand, so after a
				// refresh only the new first page shows.
				if (JsonToModel.getGoodsList(jo)!=null) {
					adapter.list.addAll(JsonToModel.getGoodsList(jo));
				}
				adapter.notifyDataSetChanged();
				break;
			case REFRESH_COMPLETE:
				adapter.notifyDataSetChanged();
				int count = adapter.getCount();
				// If a request ends with no rows, e.g. an empty first page, the message layout
				// shows with gmessage2 only.
				if ( count<= 0) {
					goods_list.setVisibility(View.GONE);
					glayout_message.setVisibility(View.VISIBLE);
						gmessage1.setVisibility(View.GONE);
						gmessage2.setVisibility(View.VISIBLE);
				} else {
					goods_list.setVisibility(View.VISIBLE);
					glayout_message.setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		};
	}
	
	private View addListViewHeaderView() {
		// Built in code: a clickable frame holding centred text with an add icon on its left, at a
		// 50dp minimum height converted to pixels, e.g. 100 px at density 2.0.
		FrameLayout tv_headView = new FrameLayout(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		tv_headView.setLayoutParams(params);
		tv_headView.setBackgroundResource(R.drawable.option_select_bg);
		TextView tv = new TextView(getActivity());
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		tv.setLayoutParams(params2);
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics());
		tv.setMinHeight(height);
		tv.setText("补充产品");
		tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
				R.drawable.btn_addto), null, null, null);
		tv.setCompoundDrawablePadding(10);
		tv.setTextSize(19);
		tv.setTextColor(0xff898989);
		tv.setGravity(Gravity.CENTER);
		tv_headView.setClickable(true);
		// This fixed id is how onClick recognises taps on the header.
		tv_headView.setId(Add_Product);
		tv_headView.setOnClickListener(this);
		tv_headView.addView(tv);
		return tv_headView;
	}
	/**
	 * A final field with a constant value counts as a constant in Java, so it can serve as a case
	 * label in onClick.
	 */
	private final int Add_Product = 0xffeeffee;
	
	@Override
	public void onDestroy() {
		// Releases the last decoded row bitmap kept by the adapter.
		BitmapUtils.clearBitmap(adapter.bmp);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels outstanding requests when the view hierarchy is torn down.
		NetworkHttp.cancelAll();
	}
}
