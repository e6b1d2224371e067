/*
 * Shows a pull-to-refresh list of messages, fetched in pages of 20 by an inner adapter that is
 * also the network listener for those requests. A full load clears the list, shows the host
 * activity's waiting dialog and asks for offset 0 under GETMESSAGELIST. It runs when the view is
 * created and on each pull. Reaching the last row asks for the next page at the current size under
 * GETMOREMESSAGE. onDao appends a reply only when the list still matches the state the request was
 * made for, and onComplete or onError hides the dialog and toggles the empty-list text. Tapping a
 * message whose type is not "1" opens the article details screen for it.
 */
package com.landavia.westerndoctorservice.article;

import android.content.Intent;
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
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.StickyLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MessageFragment extends Fragment implements LastListener,PullToRefreshBase.OnRefreshListener<ListView> {

	// 消息Handler
	private static final int UPDATA = 0;
	private UserListAdapter adapter;
	private PullToRefreshListView messageList;
	private TextView message_no_data;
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

		View view = inflater.inflate(R.layout.activity_message_fragment, container,
				false);
		message_no_data = (TextView) view.findViewById(R.id.message_no_data);
		
		messageList = (PullToRefreshListView) view.findViewById(R.id.message_list);
		adapter = new UserListAdapter();
		messageList.setAdapter(adapter);
		messageList.setOnRefreshListener(this);

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击私信条目，跳转到文章详情页
				com.landavia.westerndoctorservice.model.Message msg = adapter.uList.get(position);
				// Rows of type "1" do nothing on tap; any other type passes the message's atid as
				// artID. getMsgtype must not return null here, since equals is called on it.
				if (!msg.getMsgtype().equals("1")) {
					Intent intent = new Intent(getActivity(),
							ArticleDetailsActivity.class);
					intent.putExtra("artID", msg.getAtid());// 文章ID
					LandaviaApplication.getInstance().startActivity(
							getActivity(), intent);
				}
			}
		});

		// Fires on every arrival at the last row; updateMore returns early when the list is short
		// or that offset is still pending.
		messageList
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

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
	  messageList.lastListener = this;
		return view;
	}

	@Override
	public void setislast(boolean isLast) {
		// Opens the sticky layout only when it reports status 2; the isLast flag is not consulted.
		if (stickyLayout.getStatus() == 2) {
			stickyLayout.open();
		} 
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Hidden while reloading; onComplete or onError shows it again if the list is still empty.
		message_no_data.setVisibility(View.GONE);
		// 刷新网络
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 完成刷新
				messageList.noticeRefreshComplete();
			}
		}, 500);
		// The pull indicator is released by the runnable above after 500 ms whether or not this
		// reload has finished.
		handler.sendEmptyMessage(UPDATA);
	}

	/**
	 * Two request ids let onDao tell a first-page reply from a next-page reply, since each has its
	 * own rule for when it may be appended.
	 */
	private class UserListAdapter extends BaseAdapter implements
			NetworkListener {
		private static final int GETMESSAGELIST = 103;
		/** A next page's request. */
		private static final int GETMOREMESSAGE = 104;
		/**
		 * Offset of the next page asked for, -1 when none. It is asked once, and added only while
		 * the list still ends there (a refresh empties it).
		 */
		private int moreFrom = -1;
		/**
		 * Page size for every request, and the threshold in updateMore: a list shorter than this
		 * is taken as complete.
		 */
		private int limit = 20; // 最大条数为20
		/**
		 * Offset of the first page; never changed, so update() always asks from 0.
		 */
		private int start = 0;
		public List<com.landavia.westerndoctorservice.model.Message> uList = new ArrayList<com.landavia.westerndoctorservice.model.Message>();
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		
	  //默认图片
		Drawable drawable = null;
		BitmapDrawable bitmapDrawable = null;
		public Bitmap bmp=null;

		private UserListAdapter() {
			drawable = getResources().getDrawable(R.drawable.icon_user_def);
			bitmapDrawable = (BitmapDrawable) drawable;
		}


		public void clear() {
			uList.clear();
		}

		/**
		 * Full reload: clears the list and image maps and redraws so old rows vanish before the
		 * reply, then shows the waiting dialog and asks from offset 0. moreFrom is not reset here;
		 * onDao and onError clear it for next-page requests.
		 */
		public void update() {

			imagePaths.clear();
			itemImagePaths.clear();
			if (!uList.isEmpty()) { // 清空列表
				uList.clear();
			}
			notifyDataSetChanged();
			ArticleActivity.instance.showDialog(ArticleActivity.Waiting_Dialog);
			LandaviaApi.getMessageList(GETMESSAGELIST, UserListAdapter.this,
					start, limit);
		}

		/**
		 * With 20 rows it asks for offset 20 and records moreFrom 20; another last-row event
		 * before the reply returns early. When the reply adds 20 rows, onDao sets moreFrom back to
		 * -1 and the next event asks for offset 40. A list under 20 rows never asks.
		 */
		public void updateMore() {
			int oldsize = uList.size();
			if (oldsize < limit || oldsize == moreFrom) {
				return;
			}
			moreFrom = oldsize;
			LandaviaApi.getMessageList(GETMOREMESSAGE, UserListAdapter.this,
					oldsize, limit);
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

		/**
		 * Rows are recycled through the ViewHolder stored in the view's tag; each shows the
		 * message content and its time passed through TimeStamp2Date.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.message_item, null);
				viewHolder = new ViewHolder();
				viewHolder.message_img=(ImageView) convertView.findViewById(R.id.iv_message_iocn);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.message_tv_content);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.message_tv_time);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			com.landavia.westerndoctorservice.model.Message msg = uList.get(position);
			viewHolder.content.setText(msg.getContent());
			viewHolder.time
					.setText(UtilsMethod.TimeStamp2Date(msg.getTime()));
			return convertView;
		}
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
										String filePathToName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
										itemImagePaths.put(String.valueOf(id), filePathToName);
									}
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
				h.message_img.setImageBitmap(BitmapUtils.toRoundCorner(h.bitmap, 10)); 												
			}

		@Override
		public void onError(int id, int code, String msg) {
			// Only a failed next-page request clears moreFrom, so that offset can be asked again;
			// a failed first page leaves it. The dialog is hidden and the empty text follows the
			// current size either way.
			if (id == GETMOREMESSAGE) {
				moreFrom = -1;
			}
			ArticleActivity.instance.removeDialog(ArticleActivity.Waiting_Dialog);
			if (uList.size() == 0) {
				message_no_data.setVisibility(View.VISIBLE);
			}else{
				message_no_data.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDao(int id, JSONObject data) {
			switch (id) {
			case GETMESSAGELIST:
				// Only appends, to the list a refresh emptied, so a refresh over another shows the
				// page once. The list is redrawn when onComplete calls notifyDataSetChanged.
				if (uList.isEmpty()) {
					uList.addAll(JsonToModel.getMessageList(data));
				}
				break;
			case GETMOREMESSAGE:
				// With moreFrom 20 and the list still at 20, the new rows make 40; if the list now
				// holds 0, the page is dropped. moreFrom is cleared in both cases so a later
				// last-row event can ask again.
				if (uList.size() == moreFrom) {
					uList.addAll(JsonToModel.getMessageList(data));
				}
				moreFrom = -1;
				break;
			default:
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case GETMESSAGELIST:
			// Both replies end the same way: empty text from the final size, dialog hidden, rows
			// redrawn with what onDao appended.
			case GETMOREMESSAGE:
				if (uList.size() == 0) {
					message_no_data.setVisibility(View.VISIBLE);
				}else{
					message_no_data.setVisibility(View.GONE);
				}
				ArticleActivity.instance.removeDialog(ArticleActivity.Waiting_Dialog);
				notifyDataSetChanged();
				break;
			}
		}

		/**
		 * Per-row views kept in the row's tag so recycled rows skip the lookups.
		 */
		class ViewHolder {
			Bitmap bitmap;
			ImageView message_img;
			TextView content;
			TextView time;
		}

		
	}
}
