/*
 * Shows a pull-to-refresh list of conversations of one type, taken from the fragment arguments or
 * from saved state, and opens HelpActivity for a tapped row. onResume and a pull both call
 * onRefresh, which empties the list and posts a message to the handler; the handler makes the
 * adapter request the first page. Reaching the last row asks the adapter for the next page.
 * Network answers reach the adapter's NetworkListener methods: onDao appends rows and onComplete
 * toggles the empty-state view and redraws. The list field is both the adapter's data and the
 * source for row clicks.
 */
package com.landavia.westerndoctorservice.serviceonline;

import android.app.Dialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.landavia.westerndoctorservice.model.OnLineMessageListModel;
import com.landavia.westerndoctorservice.model.SuggsetModel;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.swipeView.ShowDialog;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OnLineHelpFragment extends Fragment implements onBackListener,
		PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener {
	private PullToRefreshListView listview;
	View view;
	private RelativeLayout error_message_main;
	private List<OnLineMessageListModel> list = new ArrayList<OnLineMessageListModel>();
	private MessageAdapter mAdapter;
	/**
	 * Sent with every list request and passed on to HelpActivity; set from the arguments or saved
	 * state before the view is built.
	 */
	private int cid_type = 6; // 类型
	private ShowDialog mShowDialog = null;
	private Dialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fresh start reads the type from the arguments; getInt yields 0 if the key is absent. A
		// restore reads what onSaveInstanceState wrote and puts the user id and token back into
		// the User singleton before onResume sends any request.
		if (savedInstanceState == null) {
			final Bundle extras = this.getArguments();
			if (extras != null) {
				cid_type = extras.getInt("cid_type");
			}
		} else {
			cid_type = savedInstanceState.getInt("cid_type");
			User.getInstance().setId(savedInstanceState.getString("userID"));
			User.getInstance().setToken(savedInstanceState.getString("token"));
		}
		view = inflater.inflate(R.layout.product_fragment, container, false);
		listview = (PullToRefreshListView) view.findViewById(R.id.list);
		error_message_main = (RelativeLayout) view
				.findViewById(R.id.error_message_main);

		mAdapter = new MessageAdapter();
		listview.setAdapter(mAdapter);
		// The first page comes from onResume; a refresh started here as well loaded it twice.
		listview.setOnRefreshListener(this);
		listview.setOnLastItemVisibleListener(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), HelpActivity.class);
				Bundle bundle = new Bundle();
				// The clicked row is read from the list by position, and its id, name and picture
				// URL go to HelpActivity with the type as a string.
				bundle.putString("cid", list.get(position).getCid());// 对方id
				bundle.putString("cid_type", cid_type + "");
				bundle.putString("name", list.get(position).getCid_name());
				bundle.putString("pic", list.get(position).getCid_img());
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
		return view;
	}

	/**
	 * Bound to the thread that creates the fragment, so reloads and page requests run there rather
	 * than inside the callbacks that post them. 789 starts a full reload and 156 a next-page
	 * check; 123 and 456 show or hide the empty-state view.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 123:// 显示
				error_message_main.setVisibility(View.VISIBLE);
				break;
			case 456:// 隐藏
				error_message_main.setVisibility(View.GONE);
				break;
			case 789:// 刷新数据
				mAdapter.update();
				break;
			case 156:// 更多数据
				mAdapter.updateMore();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onLastItemVisible() {
		handler.sendEmptyMessage(156);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the first page each time the fragment returns to the front, including its first
		// showing.
		onRefresh(listview);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		list.clear();
		// Closes the pull indicator after 500 ms even if the request is still pending; onComplete
		// closes it as well.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listview.noticeRefreshComplete();
			}
		}, 500);
		handler.sendEmptyMessage(789);
	}

	private class MessageAdapter extends BaseAdapter implements
			NetworkListener, View.OnClickListener {
		private static final int GETDOCTOR = 0;
		private static final int GET_ALL_DOCTOR_SUGGEST = 3;
		/** A next page's request. */
		private static final int GET_MORE_SUGGEST = 4;
		/**
		 * Offset of the next page asked for, -1 when none. It is asked once, and added only while
		 * the list still ends there (a refresh empties it).
		 */
		private int moreFrom = -1;
		private LayoutInflater inflater = getActivity().getLayoutInflater();
		private int selectPosition;
		private SuggsetModel delModel;
		/**
		 * Page size: the first page asks for rows from 0, and paging starts only once at least
		 * this many rows are held.
		 */
		private int limit = 20;
		private int start = 0;
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * Maps a row position, as a string, to the file name of its downloaded avatar; because it
		 * is keyed by position, update clears it.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		Drawable drawable = getResources().getDrawable(R.drawable.icon_user_def);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		/**
		 * Only one decoded avatar is kept here; the previous one is passed to clearBitmap before
		 * the next is decoded.
		 */
		Bitmap bmp = null;

		public MessageAdapter() {
		}

		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			if (!list.isEmpty()) {
				list.clear();
			}
			notifyDataSetChanged();
			// start is never changed, so every reload fetches from offset 0.
			LandaviaApi.getMessageList(start, limit, cid_type,
					GET_ALL_DOCTOR_SUGGEST, this);
		}

		public void updateMore() {
			int oldsize = list.size();
			// Example: with 20 rows and moreFrom -1, a page from offset 20 is requested and
			// moreFrom becomes 20. Further last-row events while the list still holds 20 rows send
			// nothing. With fewer than 20 rows no page is requested.
			if (oldsize >= limit && oldsize != moreFrom) {
				moreFrom = oldsize;
				LandaviaApi.getMessageList(oldsize, limit, cid_type,
						GET_MORE_SUGGEST, this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HoldView holder;
			if (convertView == null) {
				holder = new HoldView();
				convertView = inflater.inflate(
						R.layout.show_all_doctor_suggests_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.doctor_img_by_say);
				holder.name = (TextView) convertView
						.findViewById(R.id.doctor_name_by_say);
				holder.worker = (TextView) convertView
						.findViewById(R.id.doctor_worker_by_say);
				holder.time = (TextView) convertView
						.findViewById(R.id.doctor_date_by_say);
				holder.content = (TextView) convertView
						.findViewById(R.id.doctor_content_by_say);
				holder.read_img = (ImageView) convertView
						.findViewById(R.id.read_img);
				convertView.setTag(holder);
			} else {
				holder = (HoldView) convertView.getTag();
			}
			OnLineMessageListModel online = (OnLineMessageListModel) getItem(position);
			// An unread count of "0" hides the badge; INVISIBLE keeps its space so the row layout
			// does not shift.
			if ("0".equals(online.getNo_read_num())) {// 消息已读
				holder.read_img.setVisibility(View.INVISIBLE);
			} else {
				holder.read_img.setVisibility(View.VISIBLE);
			}
			holder.name.setText(online.getCid_name());
			// An empty last message hides the time. Otherwise msg_last_time is parsed as an int,
			// so it has to be a numeric string.
			if ("".equals(online.getMsg_content())) {
				holder.time.setVisibility(View.GONE);
			} else {
				holder.time.setVisibility(View.VISIBLE);
				int time=Integer.parseInt(online.getMsg_last_time());
				ischeckedNumber(holder.time, time);
			}
			// Type 3 rows show the job and a preview of the last message: the text for type "0"
			// and a tag for "1" or "2". Other types show the phone number in the content line.
			if (cid_type == 3) {
				holder.worker.setVisibility(View.VISIBLE);
				holder.worker.setText(online.getDoctor_job());
				if (online.getMsg_type().equals("")) {
					holder.content.setText("");
				} else {
					if (online.getMsg_type().equals("0")) {
						holder.content.setText(online.getMsg_content());
					} else if (online.getMsg_type().equals("1")) {
						holder.content.setText("[图片]");
					} else if (online.getMsg_type().equals("2")) {
						holder.content.setText("[语音]");
					}
				}
			} else {
				holder.worker.setVisibility(View.GONE);
				holder.content.setText(online.getCid_phone());
			}
			if (online.getCid_img() != null) {
				setHisBitmap(position, online.getCid_img(), holder);
			} else {
				holder.icon.setImageResource(R.drawable.icon_user_def);
			}
			return convertView;
		}

		/**
		 * 判断时间是否为空
		 * 
		 * @param textView
		 * @param number
		 */
		public void ischeckedNumber(TextView textView, int number) {
			// Zero or negative times leave the label blank; positive ones show the short form
			// followed by the suffix.
			if (number > 0) {
				textView.setText(UtilsMethod.getShortTime(number) + "前");
			} else {
				textView.setText("");
			}
		}

		private void setHisBitmap(int id, String url, HoldView holder) {
			// 获取缓存的图像在本地中的路径路径
			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(getActivity(),
					fileName, 1);
			// With no file name recorded for this position, the download starts and the default
			// avatar shows until it finishes.
			if (TextUtils.isEmpty(fileName)) {
				NetworkHttp.getFileFromNetwork(getActivity(), id, 1, url, true,
						new FileLoaderListener() {
							@Override
							public void onFileLoadComplete(int id,
									String filePath) {

								// Nothing is recorded or redrawn unless the reported file exists,
								// so the row keeps the default avatar and a later bind starts the
								// download again.
								File f = new File(filePath);
								if (f.exists()) {
									if ((filePath != null)
											&& (imagePaths != null)
											&& (itemImagePaths != null)) {
										// The full path is stored for the lookup below, and only
										// the part after the last slash is stored under the
										// position.
										imagePaths.put(String.valueOf(filePath),
												true);
										String picName = filePath
												.substring(filePath
														.lastIndexOf("/") + 1);

										// 存储图片的文件名，以及对应的id号
										itemImagePaths.put(
												String.valueOf(id), picName);

									}
									notifyDataSetChanged();
								}
							}
						});
				holder.bitmap = bitmapDrawable.getBitmap();
			} else {

				// Uses the cache path rebuilt from the stored name, so it matches only when that
				// path equals the one the download reported.
				if (imagePaths.get(imgPath)) {
					BitmapUtils.clearBitmap(this.bmp);
					this.bmp = BitmapUtils.getSmallBitmap(imgPath);
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();
				}

			}

			holder.icon.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap,
					1000));
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void onError(int id, int code, String msg) {
			// Clearing moreFrom after a failed page request lets the next last-row event ask
			// again.
			if (id == GET_MORE_SUGGEST) {
				moreFrom = -1;
			}
			try {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		}

		@Override
		public void onDao(int id, JSONObject data) {
			switch (id) {
			case GET_ALL_DOCTOR_SUGGEST:// 消息列表
				// The first page is taken only while the list is empty, so an answer that arrives
				// after rows were already added is dropped.
				if (list.isEmpty() && JsonToModel.getAllMessage(data) != null) {
					list.addAll(JsonToModel.getAllMessage(data));
				}
				break;
			case GET_MORE_SUGGEST:
				// Example: a page requested at offset 20 is kept if the list still holds 20 rows,
				// and it is discarded if a reload has emptied the list.
				if (list.size() == moreFrom && JsonToModel.getAllMessage(data) != null) {
					list.addAll(JsonToModel.getAllMessage(data));
				}
				moreFrom = -1;
				break;
			default:
				break;
			}

		}

		@Override
		public void onComplete(int id) {
			listview.noticeRefreshComplete();
			switch (id) {
			case GET_ALL_DOCTOR_SUGGEST:// 消息列表
			case GET_MORE_SUGGEST:

				// An empty list after a reload or a page shows the empty-state view; any row hides
				// it.
				if (list.size() > 0) {
					error_message_main.setVisibility(View.GONE);
				} else {
					error_message_main.setVisibility(View.VISIBLE);
				}
				notifyDataSetChanged();
				break;

			default:
				notifyDataSetChanged();
				break;
			}
		}

		private class HoldView {
			public TextView name, content, time;
			public ImageView icon;
			public Bitmap bitmap;
			public ImageView read_img;
			public TextView worker;// 身份
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			case R.id.del_btn:// 删除
				// The position comes from the button's tag, so the button must carry an Integer
				// tag.
				selectPosition = (Integer) v.getTag();
				mDialog = initDialog(R.layout.true_or_false_dialog, false);
				((TextView) mDialog.findViewById(R.id.dialog_context))
						.setText("您是否删除该条建议?");
				mDialog.findViewById(R.id.confirm).setOnClickListener(this);
				mDialog.findViewById(R.id.cancel).setOnClickListener(this);
				break;
			}
		}
	}


	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreateView reads these three values back when the fragment is rebuilt.
		outState.putInt("cid_type", cid_type);
		outState.putString("userID", User.getInstance().getId());
		outState.putString("token", User.getInstance().getToken());
	}

	/**
	 * 调用dialog
	 * 
	 * @param layoutID
	 *            布局文件
	 * @param isBottom
	 *            dialog的位置,true为底部，false为中间
	 * @return ShowDialog dialog类
	 */
	public ShowDialog initDialog(int layoutID, boolean isBottom) {
		mShowDialog = new ShowDialog(getActivity());
		mShowDialog.setLayoutID(layoutID);
		mShowDialog.setShowPosition(isBottom);
		mShowDialog.show();
		return mShowDialog;
	}

}
