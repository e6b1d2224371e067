/*
 * Feeds a ListView of DoctorNewFriends rows and loads its own pages of data. update() empties the
 * rows and image caches and requests the first page under netID, and updateMore() requests the
 * next page from the current row count. The NetworkListener callbacks append parsed rows, report
 * the outcome to the supplied Handler and refresh the view once the request completes. getView
 * fills each row according to listType and hands the avatar to setHisBitmap, which downloads a
 * portrait while no file name is recorded for that row position and later decodes the cached file.
 * The row list belongs to the caller and is changed in place.
 */
package com.landavia.westerndoctorservice.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.landavia.westerndoctorservice.model.DoctorNewFriends;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for the main message lists. It renders rows and also fetches its own pages, acting as
 * the NetworkListener for those requests. listType picks how rows are filled.
 */
public class getMainItemMessageAdapter extends BaseAdapter implements
		NetworkListener {
	/**
	 * start is the offset of the first page. limit is both the page size sent with every request
	 * and the row count updateMore needs before it asks for more.
	 */
	private int start = 0;
	private int limit = 20;

	// 获取我的新朋友表。
	private final int ACCESS_FRIENDS_FLAG = 1;

	// 我的待办
	private final int ACCESS_SELFDOCTOR_FLAG = 2;

	// 邀请好友urlCode
	private final int ACCESS_CODE_FLAG = 3;

	/** * 已下载的图片路径集合 */
	private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
	/** * listView的item中的图片path name */
	private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
	/**
	 * Hold the default avatar loaded in the constructor; its bitmap is shown while a portrait is
	 * downloading or when no cached file is marked as downloaded.
	 */
	Drawable drawable = null;
	BitmapDrawable bitmapDrawable = null;
	/**
	 * The most recently decoded portrait; setHisBitmap passes it to BitmapUtils.clearBitmap before
	 * replacing it.
	 */
	public Bitmap bmp = null;

	/**
	 * Shared with the caller, so clear, update and onDao change the caller's list directly, and
	 * getCount and getView read it on every call.
	 */
	private List<DoctorNewFriends> plist;

	private Activity activity;

	private Handler handler;

	/**
	 * Request id sent with each page request; onDao and onComplete only act on ids equal to one of
	 * the three flag constants.
	 */
	private int netID;

	/** 0新朋友，1医患消息，2我的待办 */
	private int listType;

	public getMainItemMessageAdapter(int listType, int netID,
			List<DoctorNewFriends> plist, Activity activity, Handler handler) {
		super();
		this.listType = listType;
		this.netID = netID;
		this.plist = plist;
		this.activity = activity;
		this.handler = handler;
		drawable = activity.getResources().getDrawable(R.drawable.icon_user_def);
		// The cast only succeeds if the default avatar resource decodes to a BitmapDrawable;
		// otherwise the constructor throws ClassCastException.
		bitmapDrawable = (BitmapDrawable) drawable;
	}

	/**
	 * Does not notify the ListView, so the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void clear() {
		plist.clear();
	}

	public void update() {
		// Both image caches are keyed by row position or file path, so they are dropped together
		// with the rows they belong to.
		imagePaths.clear();
		itemImagePaths.clear();
		if (!plist.isEmpty()) {
			plist.clear();
		}
		// The list redraws empty before the request goes out; new rows appear only after onDao
		// appends them and onComplete refreshes.
		notifyDataSetChanged();
		LandaviaApi.getAddDoctorNewFriends(netID, start, limit, this);
	}

	/**
	 * Example: with 20 rows and limit 20 the next page is requested at offset 20; with 15 rows
	 * nothing is requested, because fewer than one page is loaded.
	 */
	public void updateMore() {
		int oldsize = plist.size();
		if (oldsize >= limit) {
			LandaviaApi.getAddDoctorNewFriends(netID, oldsize, limit, this);
		}
	}

	@Override
	public int getCount() {
		return plist.size();
	}

	@Override
	public Object getItem(int position) {
		return plist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids shift whenever rows are cleared or reloaded.
		return position;
	}

	@Override
	public void onError(int id, int code, String msg) {
		LandaviaApplication.getInstance().handlerError(activity, code, msg);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		// On a null parse, the friends id sends message 9 and the invite id sends 7; on rows it
		// sends 6 and appends. The to-do id judges by the whole list instead: a null page after 20
		// earlier rows still sends 6, and only an empty list sends 8.
		switch (id) {
		case ACCESS_FRIENDS_FLAG:// 新朋友列表
			if (JsonToModel.getMainItemMessageList(data) == null) {
				handler.sendEmptyMessage(9);
			} else {
				handler.sendEmptyMessage(6);
				plist.addAll(JsonToModel.getMainItemMessageList(data));
			}
			break;
		case ACCESS_SELFDOCTOR_FLAG:// 我的待办
			List<DoctorNewFriends> list = JsonToModel
					.getMainItemMessageList(data);
			if (list != null) {
				plist.addAll(list);
			}
			if (plist.size() == 0) {
				handler.sendEmptyMessage(8);
			} else {
				handler.sendEmptyMessage(6);
			}
			break;
		case ACCESS_CODE_FLAG:// 邀请朋友
			if (JsonToModel.getMainItemMessageList(data) == null) {
				handler.sendEmptyMessage(7);
			} else {
				handler.sendEmptyMessage(6);
				plist.addAll(JsonToModel.getMainItemMessageList(data));
			}
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case ACCESS_FRIENDS_FLAG:
		case ACCESS_SELFDOCTOR_FLAG:
		case ACCESS_CODE_FLAG:
			// The view is refreshed here rather than in onDao, so it redraws once per finished
			// request.
			notifyDataSetChanged();
			break;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.product_fragment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tImg = (ImageView) convertView
					.findViewById(R.id.main_item_timg);
			viewHolder.tName = (TextView) convertView
					.findViewById(R.id.main_item_tname);
			viewHolder.tMessage = (TextView) convertView
					.findViewById(R.id.main_item_tmessage);
			viewHolder.tTime = (TextView) convertView
					.findViewById(R.id.main_item_ttime);
			viewHolder.tNew = (TextView) convertView
					.findViewById(R.id.main_item_tnew);
			viewHolder.redPoint = (ImageView) convertView
					.findViewById(R.id.redPoint);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DoctorNewFriends dnf = plist.get(position);
		// A recycled row still shows the previous row's avatar, so it is reset before setHisBitmap
		// runs.
		viewHolder.tImg.setImageResource(R.drawable.icon_user_def);
		// List types 0 and 1 show the user's real name; any other type shows the item content
		// instead.
		if (listType != 0 && listType != 1) {
			viewHolder.tName.setText(dnf.getContent());
		} else {
			viewHolder.tName.setText(dnf.getUser().getReal_name());
		}

		if (listType == 0) {
			viewHolder.tTime.setVisibility(View.GONE);
			// Only status "2" shows the 新 marker; "0" and "1" hide it with INVISIBLE, keeping its
			// space in the layout.
			if (dnf.getStatus().equals("0")) {// 待审核（已关注未关注）
				viewHolder.tNew.setVisibility(View.INVISIBLE);
			} else if (dnf.getStatus().equals("1")) {// 通过（已关注未关注）
				viewHolder.tNew.setVisibility(View.INVISIBLE);
			} else if (dnf.getStatus().equals("2")) {// 新朋友
				viewHolder.tNew.setText("新");
				viewHolder.tNew.setVisibility(View.VISIBLE);
			}
			viewHolder.tMessage.setText(dnf.getContent());
		} else {
			viewHolder.tTime.setVisibility(View.VISIBLE);
			viewHolder.tNew.setVisibility(View.GONE);
			if (listType == 1) {// 医患消息
				// The preview follows the message type: "0" shows the text, "1" and "2" show a
				// placeholder, and any other value clears the line.
				if (dnf.getType().equals("0")) {
					viewHolder.tMessage.setText(dnf.getContent());
				} else if (dnf.getType().equals("1")) {
					viewHolder.tMessage.setText("[图片]");
				} else if (dnf.getType().equals("2")) {
					viewHolder.tMessage.setText("[语音]");
				} else {
					viewHolder.tMessage.setText("");
				}
				// The model receives the same "1" or "0" that decides whether the red point is
				// shown.
				if (dnf.getReply_status().equals("1")) {
					dnf.setUpdateRedPoint("1");
					viewHolder.redPoint.setVisibility(View.VISIBLE);
				} else {
					dnf.setUpdateRedPoint("0");
					viewHolder.redPoint.setVisibility(View.GONE);
				}
			} else if (listType == 2) {// 我的待办
				viewHolder.tMessage.setText(getDateFormat(dnf.getTreat_time()));
			}
			// A numeric create_time is shown through ischeckedNumber; for example 0 yields empty
			// text, and any non-numeric value also leaves the time empty.
			if (LandaviaApplication.getInstance().isNumeric(
					dnf.getCreate_time())) {
				ischeckedNumber(viewHolder.tTime,
						Integer.parseInt(dnf.getCreate_time()));
			} else {
				viewHolder.tTime.setText("");
			}
		}
		if (dnf.getUser().getPortrait() != null) {
			setHisBitmap(position, dnf.getUser().getPortrait(), viewHolder);
		} else {
			viewHolder.tImg.setImageResource(R.drawable.icon_user_def);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView tImg, redPoint;
		TextView tName, tMessage, tTime, tNew;
		Bitmap bitmap;
	}

	/***
	 * 加载头像图片，未缓存时先下载并显示默认头像。
	 */
	private void setHisBitmap(final int id, String url, ViewHolder holder) {
		// The cache is keyed by row position, so an empty name means no download has completed for
		// this position yet.
		String fileName = itemImagePaths.get(String.valueOf(id));
		String imgPath = FileFromUrl.getFileCachepath(activity, fileName, 1);

		if (TextUtils.isEmpty(fileName)) {
			// Starts the download and falls through to show the default avatar; on completion the
			// full path is marked in imagePaths, the file name is stored under the id, and
			// notifyDataSetChanged makes getView run again to pick up the file.
			NetworkHttp.getFileFromNetwork(activity, id, 1, url, true,
					new FileLoaderListener() {
						@Override
						public void onFileLoadComplete(int id, String filePath) {
							File file = new File(filePath);
							if (file.exists()) {
								if (filePath != null) {
									imagePaths.put(String.valueOf(filePath),
											true);
									// Keeps only the text after the last slash, e.g. a path ending
									// in "/img/a1.jpg" stores "a1.jpg", which getFileCachepath
									// turns back into a path on the next call.
									String filePathToName = filePath
											.substring(filePath
													.lastIndexOf("/") + 1);
									itemImagePaths.put(String.valueOf(id),
											filePathToName);
								}
								notifyDataSetChanged();
							}
						}
					});
			holder.bitmap = bitmapDrawable.getBitmap();
		} else if (imagePaths.get(imgPath)) {
			// The previous decoded bitmap is passed to clearBitmap before a new one is decoded
			// into the shared field.
			BitmapUtils.clearBitmap(bmp);
			bmp = BitmapUtils.getSmallBitmap(imgPath);
			holder.bitmap = bmp;
		} else {
			holder.bitmap = bitmapDrawable.getBitmap();
		}
		// All three branches end here, so the default avatar and decoded portraits get the same
		// round-corner treatment.
		holder.tImg.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap,
				1000));
	}

	/** 输入时间的不同显示 */
	public void ischeckedNumber(TextView textView, int number) {
		if (number > 0) {
			String timeText = UtilsMethod.getShortTime(number) + "前";
			textView.setText(timeText);
		} else {
			textView.setText("");
		}
	}

	/** 医生待办日期格式化 */
	private String getDateFormat(String date) {
		String result = "";
		// Null or the text "null" yields an empty string; a value containing a dash is returned
		// unchanged; anything else is converted by TimeStamp2Date.
		if (date == null || date.equals("null")) {
			return result;
		}
		if (date.contains("-")) {
			return date;
		}
		result = UtilsMethod.TimeStamp2Date(date);
		return result;
	}
}
