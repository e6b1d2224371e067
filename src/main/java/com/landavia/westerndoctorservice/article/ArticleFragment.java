/*
 * Shows the signed-in author's articles in a pull-to-refresh list whose rows swipe open an edit
 * item and a delete item. The inner adapter owns the rows and doubles as the network listener for
 * the first page and for later pages. A pull posts UPDATA to the handler, which calls update() to
 * empty the list and request offset 0; reaching the last row calls updateMore() for the next page.
 * The fragment itself listens only for the delete call and reloads through update() when it
 * completes. Row pictures are downloaded per position and then decoded from the file cache.
 */
package com.landavia.westerndoctorservice.article;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.landavia.lib.android.PullListView.LastListener;
import com.landavia.lib.android.PullListView.PullToRefreshAndSwipeListView;
import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.Article;
import com.landavia.westerndoctorservice.swipeView.StickyLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 文章列表（可滑动编辑、删除）
 * 
 */
public class ArticleFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener, LastListener {

	/**
	 * Taken from the static ArticleActivity.instance in onCreateView, so that activity must exist
	 * before this view is built; setislast opens it.
	 */
	private StickyLayout stickyLayout;
	/** 更新文章列表 **/
	private static final int UPDATA = 0x00;
	/**
	 * Request id of the delete call; the fragment's onComplete matches it to trigger a reload.
	 */
	protected static final int DELART = 0x00;

	private PullToRefreshAndSwipeListView artList;
	private UserListAdapter adapter;
	private TextView art_no_data;

	@Override
	public void onResume() {
		super.onResume();
		// isWrite is a static flag on the application; it is reset here so one write causes one
		// refresh.
		if (LandaviaApplication.isWrite) {
			artList.aotoRefresh();
			LandaviaApplication.isWrite = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View view = inflater.inflate(R.layout.activity_article_fragment,container,false);
		art_no_data = (TextView) view.findViewById(R.id.art_no_data);
		artList = (PullToRefreshAndSwipeListView) view.findViewById(R.id.art_list);
		adapter = new UserListAdapter();
		artList.setAdapter(adapter);
		artList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				adapter.updateMore();
			}
		});

		artList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(),ArticleDetailsActivity.class);
				// position indexes uList directly; the detail screen opens with isclickreply
				// false, unlike the counter taps in the adapter's onClick.
				intent.putExtra("artID", adapter.uList.get(position).getId());
				intent.putExtra("isclickreply", false);
				LandaviaApplication.getInstance().startActivity(getActivity(), intent);
			}
		});
		artList.setOnRefreshListener(this);
		// Starts the first load with the same call onResume uses.
		artList.aotoRefresh();
		artList.setMenuCreator(creator);
		artList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// index follows the order items are added in createMenu1: 0 is the first item
				// (edit), 1 the second (delete).
				switch (index) {
				case 0:
					// open
					Intent intent = new Intent(getActivity(),WriteArticleActivity.class);
					intent.putExtra("artID", adapter.uList.get(position).getId());
					LandaviaApplication.getInstance().startActivity(getActivity(), intent);
					break;
				case 1:
					// delete
					delPosition = position;
					// The fragment is the listener, so the result reaches the outer onComplete,
					// which reloads the list from offset 0.
					LandaviaApi.articldel(DELART, ArticleFragment.this, adapter.uList.get(position).getId());
					break;
				}
				return false;
			}
		});
		stickyLayout = ArticleActivity.instance.getStickyLayout();
        // Lets the list call setislast on this fragment.
        artList.lastListener = this;
		return view;
	}

	
	private class UserListAdapter extends BaseAdapter implements NetworkListener,
			android.view.View.OnClickListener {

		/**
		 * Request id of a first-page load, handled by this adapter's onDao and onComplete.
		 */
		private static final int GETARTLIST = 0x00;
		/** A next page's request. */
		private static final int GETMOREART = 0x01;
		/**
		 * Offset of the next page asked for, -1 when none. It is asked once, and added only while
		 * the list still ends there (a refresh empties it).
		 */
		private int moreFrom = -1;
		/**
		 * Public because the fragment's click listeners read the clicked row from it by position.
		 */
		public List<Article> uList = new ArrayList<Article>();// 文章列表内容
		/**
		 * Page size, and the minimum row count before updateMore asks for another page.
		 */
		private int limit = 20;
		private int start = 0;

		/**
		 * Full cached file path to true for each picture already downloaded; cleared on every
		 * update.
		 */
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * List position (as a string) to cached file name; because keys are positions, update
		 * clears it when the rows are replaced.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();

		/**
		 * One decoded bitmap shared by all rows; each new decode first hands the previous one to
		 * clearBitmap.
		 */
		public Bitmap bmp = null;

		public void clear() {
			uList.clear();
		}

		/**
		 * 更新
		 */
		public void update() {

			imagePaths.clear();
			itemImagePaths.clear();
			if (!uList.isEmpty()) {
				clear();
			}

			notifyDataSetChanged();
			ArticleActivity.instance.showDialog(ArticleActivity.Waiting_Dialog);
			LandaviaApi.getArticlList(GETARTLIST, this, start, limit);

		}

		/**
		 * Example: with 20 rows and moreFrom -1, moreFrom becomes 20 and offset 20 is requested; a
		 * second call before the reply sees size 20 equal to moreFrom and sends nothing. With only
		 * 15 rows no request is made.
		 */
		public void updateMore() {
			int oldsize = uList.size();
			if (oldsize >= limit && oldsize != moreFrom) {
				moreFrom = oldsize;
				LandaviaApi.getArticlList(GETMOREART, this, oldsize, limit);
			}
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
		public View getView(final int position, View convertView, android.view.ViewGroup parent) {

			ViewHolder viewHolder;
			if (convertView == null) {
				// 获取组件布局
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item,
						null);
				// 对组件对象进行实例化
				viewHolder = new ViewHolder();
				viewHolder.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
				viewHolder.tv_reply.setOnClickListener(this);
				viewHolder.tv_praise = (TextView) convertView.findViewById(R.id.tv_praise);
				viewHolder.tv_praise.setOnClickListener(this);
				viewHolder.art_img = (ImageView) convertView.findViewById(R.id.iv_art_iocn);
				viewHolder.content = (TextView) convertView.findViewById(R.id.art_tv_content);
				viewHolder.time = (TextView) convertView.findViewById(R.id.art_tv_time);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 复用的视图也要指向当前行
			viewHolder.tv_reply.setTag(Integer.valueOf(position));
			viewHolder.tv_praise.setTag(Integer.valueOf(position));

			Article ar = uList.get(position);
			viewHolder.content.setText(ar.getTitle());
			// getTime must hold a decimal integer string; a value of 0 or below leaves the time
			// blank.
			int time = Integer.parseInt(ar.getTime());
			if(time > 0 ){
				viewHolder.time.setText(UtilsMethod.getShortTime(time)+"前");
			}else{
				viewHolder.time.setText("");
			}
			viewHolder.tv_reply.setText("评论 " + ar.getCommentnum());
			viewHolder.tv_praise.setText("点赞 " + ar.getPraisenum());
			ArrayList<String> pics = ar.getPics();
			if (pics.size() == 0) {
				viewHolder.art_img.setVisibility(View.GONE);
			} else {
				viewHolder.art_img.setVisibility(View.VISIBLE);
				if(!"".equals(pics.get(0))){
					setHisBitmap(position,pics.get(0),viewHolder);
				}else{
					// A recycled view keeps no other article's picture.
					viewHolder.art_img.setBackground(null);
				}
			}

			return convertView;
		}

		/**
		 * Caches a row's views; bitmap holds the picture last computed for this holder.
		 */
		class ViewHolder {
			ImageView art_img;// 文章图片
			TextView content;// 内容
			TextView time;// 发表时间
			TextView tv_reply; // 评论数
			TextView tv_praise; // 点赞数
			Bitmap bitmap;// 图标内容

		}

		@SuppressLint("NewApi")
		private void setHisBitmap(final int id,final String url,final ViewHolder holder) {

			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(getActivity(), fileName,
					1);
			boolean isExist = false;
			if (!TextUtils.isEmpty(fileName)) {
				isExist = imagePaths.get(imgPath);
			}
			if (TextUtils.isEmpty(fileName)) {
				NetworkHttp.getFileFromNetwork(getActivity(), id,
						1, url, true, new FileLoaderListener() {
							@Override
							public void onFileLoadComplete(int id, String filePath) {
								File file = new File(filePath);
								// A reload (a pull, a delete) may have refilled the list since: the
								// file is kept only while the row at this position still shows
								// this picture.
								if(file.exists() && id < uList.size() && uList.get(id).getPics().indexOf(url) == 0){
									if (filePath != null) {
										imagePaths.put(String.valueOf(filePath), true);
										String filePathToName = filePath.substring(filePath.lastIndexOf("/") + 1);

										uList.get(id).setPicPath(filePath);// 每个资源的图标路径
										itemImagePaths.put(String.valueOf(id), filePathToName);// 每个资源的唯一标示对应于文件名称
									}
									
									notifyDataSetChanged();
								}
							}
						});
				// Nothing is shown until the download arrives, not the recycled view's last picture.
				holder.bitmap = null;
			} else if (isExist) {
				BitmapUtils.clearBitmap(bmp);
				bmp = BitmapUtils.getSmallBitmap(imgPath);// 设置图片高、宽、内存
				holder.bitmap = BitmapUtils.toRoundCorner(bmp, 0);
				
			}
			
			// Runs on every path. While a download is pending, holder.bitmap is null and the view
			// shows no picture.
			BitmapDrawable bmpDraw = new BitmapDrawable(BitmapUtils.toRoundCorner(holder.bitmap, 0));
			holder.art_img.setBackground(bmpDraw);
		}

		@Override
		public void onError(int id, int code, String msg) {
			if (id == GETMOREART) {
				moreFrom = -1;
			}
			if (uList.size() == 0) {
				art_no_data.setVisibility(View.VISIBLE);
			} else {
				art_no_data.setVisibility(View.GONE);
			}
			ArticleActivity.instance.removeDialog(ArticleActivity.Waiting_Dialog);

		}

		@Override
		public void onDao(int id, JSONObject data) {
			JSONObject jsonObject;
			switch (id) {
			case GETARTLIST:
				jsonObject = data.optJSONObject("data");
				ArrayList<Article> arrayList = JsonToModel.getArtList(jsonObject);
				// Skips the page when every item is already held, judged by Article.equals.
				if (!uList.containsAll(arrayList)) {
					uList.addAll(arrayList);
				}
				break;
			case GETMOREART:
				arrayList = JsonToModel.getArtList(data.optJSONObject("data"));
				// The page is appended only if the list still ends at the requested offset; a
				// refresh in between shrinks it, so the late page is dropped.
				if (uList.size() == moreFrom && !uList.containsAll(arrayList)) {
					uList.addAll(arrayList);
				}
				moreFrom = -1;
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case GETARTLIST:
			case GETMOREART:
				if (uList.size() == 0) {
					art_no_data.setVisibility(View.VISIBLE);
				} else {
					art_no_data.setVisibility(View.GONE);
				}
				ArticleActivity.instance.removeDialog(ArticleActivity.Waiting_Dialog);
				notifyDataSetChanged();
				break;
			}
		}

		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView.
			int position = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.tv_reply:// 评论列表
			case R.id.tv_praise:// 点赞列表
				Intent intent = new Intent(getActivity(),ArticleDetailsActivity.class);
				intent.putExtra("artID", uList.get(position).getId());
				// Tapping either counter opens the same detail screen, with isclickreply true.
				intent.putExtra("isclickreply", true);
				LandaviaApplication.getInstance().startActivity(getActivity(), intent);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 改变图片对象大小
	 * 
	 * @param draId
	 * @param view
	 */
	@SuppressWarnings("unused")
	private void changeDrawable(int draId, TextView view) {
		Drawable img = this.getResources().getDrawable(draId);
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		view.setCompoundDrawables(img, null, null, null);
	}

	SwipeMenuCreator creator = new SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			createMenu1(menu);
		}

		// Two items, each 90 dp wide: grey with the edit icon, then red with the delete icon.
		private void createMenu1(SwipeMenu menu) {
			SwipeMenuItem item1 = new SwipeMenuItem(getActivity());
			item1.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
			item1.setWidth(dp2px(90));
			item1.setIcon(R.drawable.index_righticon);
			menu.addMenuItem(item1);

			SwipeMenuItem item2 = new SwipeMenuItem(getActivity());
			item2.setBackground(new ColorDrawable(Color.rgb(229, 24, 94)));
			item2.setWidth(dp2px(90));
			item2.setIcon(R.drawable.ic_delete);
			menu.addMenuItem(item2);
		}
	};
	private int delPosition;

	/**
	 * Created with the fragment, so handleMessage runs on the thread that built the fragment.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case UPDATA:
				adapter.update();
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		art_no_data.setVisibility(View.GONE);
		// The pull indicator is dismissed after 500 ms whether or not the load has finished.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				artList.noticeRefreshComplete();

			}
		} ,500);
		handler.sendEmptyMessage(UPDATA);
	}

	/**
	 * Example: at display density 2.0, 90 dp becomes 180 px; the cast truncates fractions.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
				.getDisplayMetrics());
	}

	@Override
	public void onError(int id, int code, String msg) {
	}

	@Override
	public void onDao(int id, JSONObject data) {
	}

	/**
	 * Reacts only to the delete id by reloading the whole list from offset 0.
	 */
	@Override
	public void onComplete(int id) {
		if (id == DELART) {
			adapter.update();
		}
	}


	@Override
	public void setislast(boolean isLast) {
		if (stickyLayout.getStatus() == 2) {
			stickyLayout.open();
		}
	}
}
