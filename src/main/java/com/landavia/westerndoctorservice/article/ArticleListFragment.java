/*
 * Shows the articles for one tag, given as the artTag argument, in a pull-to-refresh list of
 * 20-row pages. A pull posts UPDATA to the handler, whose update() empties the rows and requests
 * offset 0; reaching the last row requests the next page under the same request id, and onDao
 * appends whatever arrives. Tapping a row passes its url and id to the host activity, which
 * onAttach requires to implement OnSelectArt. Row pictures are downloaded per position, shown as a
 * default icon until cached, then decoded from the cache.
 */
package com.landavia.westerndoctorservice.article;

import android.app.Activity;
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
import com.landavia.westerndoctorservice.model.MyArticle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 按标签显示的文章列表
 * 
 */
public class ArticleListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {


	/**
	 * Set in onAttach; the row click listener calls it.
	 */
	private OnSelectArt mListener;
	private PullToRefreshListView messageList;
	private UserListAdapter adapter;
	private TextView message_no_data;
	public interface OnSelectArt{
		/**
		 * 
		 * url:网页url
		 * tagId：文章id
		 */
		public void select(String url,String tagId);
	}
	/** 更新文章列表 **/
	private static final int UPDATA = 0x00;
	/**
	 * Read from the fragment's arguments in onCreateView and sent with every page request, so the
	 * fragment must be created with arguments.
	 */
	String artTag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_message_fragment,
				container, false);
		artTag = getArguments().getString("artTag");
		message_no_data = (TextView) view.findViewById(R.id.message_no_data);
		messageList = (PullToRefreshListView) view
				.findViewById(R.id.message_list);
		adapter = new UserListAdapter();
		messageList.setAdapter(adapter);
		messageList.setOnRefreshListener(this);
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyArticle art = adapter.uList.get(position);
				mListener.select(art.getUrl(),art.getId());
			}
		});
		messageList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				adapter.updateMore();
			}
		});
		// Starts the first load as soon as the view is built.
		messageList.aotoRefresh();
		return view;
	}

	private class UserListAdapter extends BaseAdapter implements
			NetworkListener {
		/**
		 * One id serves both the first page and later pages, so onDao appends either way.
		 */
		private static final int GETMESSAGELIST = 0x67;
		public List<MyArticle> uList = new ArrayList<MyArticle>();// 文章列表内容

		private int limit = 20;
		private int start = 0;

		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		/**
		 * Default user icon, used as the row picture while a download is pending or when no cached
		 * file is recorded.
		 */
		Drawable drawable = null;

		BitmapDrawable bitmapDrawable = null;
		public Bitmap bmp = null;

		private UserListAdapter() {
			drawable = getResources().getDrawable(R.drawable.icon_user_def);
			// The cast requires icon_user_def to be a bitmap drawable.
			bitmapDrawable = (BitmapDrawable) drawable;
		}

		public void clear() {
			uList.clear();
		}

		/**
		 * 更新文章列表
		 */
		public void update() {

			imagePaths.clear();
			itemImagePaths.clear();
			if (!uList.isEmpty()) {
				clear();
			}

			notifyDataSetChanged();
			// Offsets and sizes go as strings; start is never changed, so this always asks for the
			// first page.
			LandaviaApi.getArtList(GETMESSAGELIST,artTag, start + "", limit + "",
					this);

		}

		public void updateMore() {
			int oldsize = uList.size();
			// Example: with 40 rows, offset "40" and limit "20" are requested; below 20 rows
			// nothing is asked.
			if (oldsize >= limit) {
				LandaviaApi.getArtList(GETMESSAGELIST,artTag, oldsize + "", limit
						+ "", this);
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
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.message_item, null);
				// 对组件对象进行实例化
				viewHolder = new ViewHolder();
				viewHolder.message_img = (ImageView) convertView
						.findViewById(R.id.iv_message_iocn);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.message_tv_content);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.message_tv_time);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MyArticle art = uList.get(position);
			// An empty picture string hides the image view instead of loading.
			if(art.getPic().equals("")){
				viewHolder.message_img.setVisibility(View.GONE);
			}else{
				viewHolder.message_img.setVisibility(View.VISIBLE);
				setHisBitmap(position,art.getPic(),viewHolder);
			}
			
			
			viewHolder.content.setText(art.getTitle());
			viewHolder.time.setText(UtilsMethod.TimeStamp2Date(art.getUpdated_at()));
			

			return convertView;
		}

		class ViewHolder {
			ImageView message_img;// 文章图片
			TextView content;// 内容
			TextView time;// 时间

			Bitmap bitmap;// 图标内容

		}

		/**
		 * Same two-map cache as the other article list, except the placeholder icon fills the gap
		 * and the result is set with setImageBitmap at corner radius 10.
		 */
		private void setHisBitmap(final int id,String url,final ViewHolder holder) {

			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(getActivity(),
					fileName, 1);
			boolean isExist = false;
			if (!TextUtils.isEmpty(fileName)) {
				isExist = imagePaths.get(imgPath);
			}
			if (TextUtils.isEmpty(fileName)) {
				NetworkHttp.getFileFromNetwork(getActivity(), id,
						1, url, true,
						new FileLoaderListener() {
							@Override
							public void onFileLoadComplete(int id,
									String filePath) {
								File file = new File(filePath);
								// The callback does not check that the row still shows this url,
								// so a picture can be recorded against a position refilled since.
								if(file.exists()){
									if (filePath != null) {
										imagePaths.put(String.valueOf(filePath),
												true);
										String filePathToName = filePath.substring(filePath
												.lastIndexOf("/") + 1);

										itemImagePaths.put(String.valueOf(id),
												filePathToName);// 每个资源的唯一标示对应于文件名称
									}
									notifyDataSetChanged();
								}
							}
						});
				holder.bitmap = bitmapDrawable.getBitmap();
			} else {
				if (isExist) {
					// bmp is shared by all rows; the previous decode is passed to clearBitmap
					// before the next.
					BitmapUtils.clearBitmap(bmp);
					bmp = BitmapUtils.getSmallBitmap(imgPath);// 设置图片高、宽、内存
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();
				}
			}

			holder.message_img.setImageBitmap(BitmapUtils.toRoundCorner(
					holder.bitmap, 10));
		}

		@Override
		public void onError(int id, int code, String msg) {
			// Dismisses the host's dialog 1077, then shows the empty view only if no rows are held.
			getActivity().removeDialog(1077);
			if (uList.size() == 0) {
				message_no_data.setVisibility(View.VISIBLE);
			} else {
				message_no_data.setVisibility(View.GONE);
			}

		}

		@Override
		public void onDao(int id, JSONObject data) {
			switch (id) {
			case GETMESSAGELIST:
				// The whole response object goes to JsonToModel.getMyArtList, and rows are
				// appended without a duplicate check.
				uList.addAll(JsonToModel.getMyArtList(data));
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case GETMESSAGELIST:
				if (uList.size() == 0) {
					message_no_data.setVisibility(View.VISIBLE);
				} else {
					message_no_data.setVisibility(View.GONE);
				}
				notifyDataSetChanged();
				break;
			}
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		message_no_data.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				messageList.noticeRefreshComplete();

			}
		}, 500);
		handler.sendEmptyMessage(UPDATA);
	}

	/**
	 * Fails attachment with a ClassCastException when the host activity does not implement
	 * OnSelectArt.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnSelectArt) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnArticleSelectedListener");
		}
	}

	/**
	 * Runs update() for UPDATA on the thread that created the fragment.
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

}
