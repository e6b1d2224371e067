/*
 * Shows a pull-to-refresh list of fans, fetched in pages of 20 by an inner adapter that is also
 * the network listener for those requests. A full load clears the list and image maps, shows the
 * host activity's waiting dialog and asks for offset 0. It runs when the view is created and on
 * each pull. Reaching the last row asks for the next page at the current list size. Replies arrive
 * as onDao, which appends the parsed rows, then onComplete or onError, which hide the dialog and
 * toggle the empty-list text. ArticleActivity.instance must be set before onCreateView, since both
 * the dialog and the sticky layout come from it.
 */
package com.landavia.westerndoctorservice.article;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.LastListener;
import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.Fans;
import com.landavia.westerndoctorservice.swipeView.StickyLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FansFragment extends Fragment implements LastListener,PullToRefreshBase.OnRefreshListener<ListView>  {

	// 消息Handler
	private static final int UPDATA = 0;
	private UserListAdapter adapter;
	private PullToRefreshListView fansList;
	private TextView fans_no_data;
	private StickyLayout stickyLayout;
	/**
	 * Bound to the looper of the thread that builds the fragment; onRefresh routes the reload
	 * through it as an UPDATA message instead of calling update() directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 点击刷新
			case UPDATA:
				adapter.update();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_fans_fragment, container,
				false);
		fans_no_data = (TextView) view.findViewById(R.id.fans_no_data);
		fansList = (PullToRefreshListView) view.findViewById(R.id.fans_list);
		adapter = new UserListAdapter();
		fansList.setAdapter(adapter);
		fansList.setOnRefreshListener(this);

		fansList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Fans fans = adapter.uList.get(position);
			}
		});

		// Fires on every arrival at the last row; updateMore itself returns early when the list is
		// short or that offset is already pending, so repeated events do not repeat a request.
		fansList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// // 查看更多，默认增加20条数据。
				adapter.updateMore();
			}
		});

		// 加载数据
		adapter.update();
		// setislast reads this, so it has to be assigned before the list can report its last row;
		// lastListener is set right after for that reason.
		stickyLayout = ArticleActivity.instance.getStickyLayout();
		fansList.lastListener = this;
		return view;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Hidden while reloading; onComplete or onError shows it again if the list is still empty.
		fans_no_data.setVisibility(View.GONE);
		// 刷新网络。
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 完成刷新
				fansList.noticeRefreshComplete();
			}
		}, 500);

		// The pull indicator is released by the runnable above after 500 ms whether or not this
		// reload has finished, so a slow request does not keep it open.
		handler.sendEmptyMessage(UPDATA);
	}

	@Override
	public void setislast(boolean isLast) {
		// Opens the sticky layout only when it reports status 2; the isLast flag is not consulted.
		if (stickyLayout.getStatus() == 2) {
			stickyLayout.open();
		} 
	}

	/**
	 * First and next pages share the GETFANSLIST id, so onDao appends both the same way and
	 * onComplete handles both alike.
	 */
	private class UserListAdapter extends BaseAdapter implements
			NetworkListener {
		private static final int GETFANSLIST = 102;
		/**
		 * Page size for every request, and the threshold in updateMore: a list shorter than this
		 * is taken as complete and no next page is asked.
		 */
		private int limit = 20; // 最大条数为20
		/**
		 * Offset of the first page; never changed, so update() always asks from 0.
		 */
		private int start = 0;
		public List<Fans> uList = new ArrayList<Fans>();
		/**
		 * Paths of downloaded image files, each mapped to true; setHisBitmap decodes a file only
		 * when its path is here.
		 */
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * List position, as a string, to the cached image file name; keyed by position, so
		 * update() must clear it along with the list.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();

		//默认图片
		Drawable drawable = null;
		BitmapDrawable bitmapDrawable = null;
		/**
		 * Last decoded avatar; passed to clearBitmap before each new decode replaces it.
		 */
		public Bitmap bmp=null;

		private UserListAdapter() {
			// Default avatar, shown while a download is pending or when no downloaded file is
			// known for a path.
			drawable = getResources().getDrawable(R.drawable.icon_user_def);
			bitmapDrawable = (BitmapDrawable) drawable;
		}


		public void clear() {
			uList.clear();
		}

		/**
		 * Full reload: empties the list and both image maps, redraws so old rows vanish at once,
		 * shows the waiting dialog and asks for the first page. moreFrom is reset so next-page
		 * requests start over once the new first page has arrived.
		 */
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();

			if (!uList.isEmpty()) { // 清空列表
				uList.clear();
			}
			notifyDataSetChanged();
			ArticleActivity.instance.showDialog(ArticleActivity.Waiting_Dialog);
			moreFrom = -1;
			LandaviaApi
					.getFansList(GETFANSLIST, UserListAdapter.this, start, limit);
		}

		/** Offset of the next page already asked for: each is asked once, again after a failure. */
		private int moreFrom = -1;

		/**
		 * With 20 rows and moreFrom -1 it asks for offset 20 and sets moreFrom to 20; further
		 * calls while the list still has 20 rows return. When the page lands and the list holds
		 * 40, the next call asks for offset 40. A list of 13 rows never asks, and an empty page
		 * leaves the size equal to moreFrom, so that offset is not asked again.
		 */
		public void updateMore() {
			int oldsize = uList.size();
			if (oldsize < limit || oldsize == moreFrom) {
				return;
			}
			moreFrom = oldsize;
			LandaviaApi
					.getFansList(GETFANSLIST, UserListAdapter.this, oldsize, limit);
		}

		@Override
		public int getCount() {
			return uList.size();
		}

		@Override
		public Object getItem(int position) {
			return uList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.fans_item, null);
				viewHolder = new ViewHolder();
				viewHolder.fans_img = (ImageView) convertView.findViewById(R.id.iv_fans_iocn);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.fans_tv_name);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.fans_tv_time);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Fans fan = uList.get(position);

			viewHolder.name.setText(fan.getUserName());
			viewHolder.time.setText(UtilsMethod.TimeStamp2Date(fan.getTime()));
			
			// An empty icon string shows the default resource directly; any other value goes
			// through the download cache below.
			if(!"".equals(fan.getUserIcon())){
				setHisBitmap(position, fan.getUserIcon(), viewHolder);
			}else{
				viewHolder.fans_img.setImageResource(R.drawable.icon_user_def);
			}
	
			return convertView;
		}
		
		/**
		 * Picks the avatar for list position id. The first call for a position starts a download
		 * and shows the default; when the file arrives and exists, its path and name are recorded
		 * and the list is redrawn. getView then calls back here, finds the name, and decodes the
		 * cached file at small size.
		 */
		private void setHisBitmap(final int id,String url,ViewHolder h) {
			String fileName=itemImagePaths.get(String.valueOf(id));
			final  String imgPath= FileFromUrl.getFileCachepath(getActivity(), fileName, 1);//得到存放此文件的缓存路径，参数通过“名字”获得
			if (TextUtils.isEmpty(fileName)) {// 如果没有获取过链接存放的文件,就进行相应的请求
				NetworkHttp.getFileFromNetwork(getActivity(), id, 1, url, true,
						new FileLoaderListener() {

							@Override
							public void onFileLoadComplete(int id, String imgPath) {
								File file=new File(imgPath);
								if(file.exists()){
									if (imgPath!=null) {
										imagePaths.put(String.valueOf(imgPath), true);//保存文件来源
										// Keeps only the part after the last slash, so a path
										// ending in /x/a.png stores a.png as this position's file
										// name.
										String filePathToName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
										itemImagePaths.put(String.valueOf(id), filePathToName);
									}
									// Redrawing makes getView run again for the visible rows,
									// which now find this position's file name.
									notifyDataSetChanged();
								}
								} // 生成缓存图片文件
						});
					h.bitmap = bitmapDrawable.getBitmap(); // 默认图片																																						
				} else {
					if (imagePaths.get(imgPath)) {							
						BitmapUtils.clearBitmap(bmp);
						bmp = BitmapUtils.getSmallBitmap(imgPath);
						h.bitmap= bmp;
					} else {
					h.bitmap = bitmapDrawable.getBitmap();														
					}
				}
				// Every avatar, default or downloaded, gets rounded corners of radius 10.
				h.fans_img.setImageBitmap(BitmapUtils.toRoundCorner(h.bitmap, 10)); 												
			}  

		/**
		 * Clearing moreFrom lets the same offset be asked again on the next last-row event. The
		 * empty text follows the current size; the rows are not redrawn here.
		 */
		@Override
		public void onError(int id, int code, String msg) {
			ArticleActivity.instance.removeDialog(ArticleActivity.Waiting_Dialog);
			moreFrom = -1;
			
			if (uList.size() == 0) {
				fans_no_data.setVisibility(View.VISIBLE);
			}else{
				fans_no_data.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDao(int id, JSONObject data) {
			switch (id) {
			case GETFANSLIST:
				// Appends for first and next pages alike; the redraw waits for onComplete.
				uList.addAll(JsonToModel.getFansList(data));
				break;
			default:
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case GETFANSLIST:
				// Toggles the empty text from the final size, hides the dialog and redraws the
				// rows appended in onDao.
				if (uList.size() == 0) {
					fans_no_data.setVisibility(View.VISIBLE);
				}else{
					fans_no_data.setVisibility(View.GONE);
				}
				ArticleActivity.instance.removeDialog(ArticleActivity.Waiting_Dialog);
				notifyDataSetChanged();
				break;
			}
		}

		/**
		 * Per-row views kept in the row's tag so recycled rows skip the lookups; bitmap holds the
		 * image last chosen for that row.
		 */
		class ViewHolder {
			 Bitmap bitmap;
			 ImageView fans_img;
			 TextView name;
			 TextView time;
		}
	}
}
