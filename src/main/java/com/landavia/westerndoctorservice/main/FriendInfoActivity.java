/*
 * Shows a contact's profile screen. It reads cid, icon URL and status from the "newFriendMessage"
 * bundle, loads the avatar in the background, requests the user record, and fills in name, phone,
 * address, gender and dates when that request completes. The button's label, chosen in initData,
 * decides what a tap does: send a friend-add request and then move to the user list, or open the
 * private doctor service screen for one month. Network replies are told apart by the request
 * flags, and onComplete reads whatever onDao parsed into userInfo for the same id.
 */
package com.landavia.westerndoctorservice.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.client.UserListViewActivity;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.LastMeasureDataModel;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserList;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FriendInfoActivity extends SwipeBackActivity implements
		View.OnClickListener, ImageLoaderListener, NetworkListener {

	/**
	 * Request id handed to the image loader for the avatar download.
	 */
	private static final int ICON = 0;
	/**
	 * USERINFO_FLAG and ADDNEWFRIEND_FLAG tag the two API calls so onDao and onComplete can tell
	 * their replies apart.
	 */
	private final int USERINFO_FLAG = 1;
	private final int ADDNEWFRIEND_FLAG = 2;
	private RelativeLayout vback;
	private Button btn_agree;
	private TextView vName, vmobile, vaddress, vgender, vdate, vbirthday;
	private ImageView Filedata;
	private String cid, iconUrl,result;
	private Bitmap bt;
	private UserList userInfo;
	/**
	 * Searched by findLastMeasures to set the date range sent to the doctor service screen.
	 */
	private List<LastMeasureDataModel> lastMeasures = new ArrayList<LastMeasureDataModel>();//最近一次测量数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_info);
		initUI();
		initData();
	}

	private void initUI() {
		vback = (RelativeLayout) findViewById(R.id.vback);
		btn_agree = (Button) findViewById(R.id.btn_agree);
		vName = (TextView) findViewById(R.id.vName);
		vdate = (TextView) findViewById(R.id.vdate);
		vgender = (TextView) findViewById(R.id.vgender);
		vbirthday = (TextView) findViewById(R.id.vbirthday);
		vmobile = (TextView) findViewById(R.id.vmobile);
		vaddress = (TextView) findViewById(R.id.vaddress);

		vback.setOnClickListener(this);
		btn_agree.setOnClickListener(this);
		Filedata = (ImageView) findViewById(R.id.Filedata);

	}

	/**
	 * 加载头像并请求好友信息
	 */
	public void initData() {
		// The bundle must be present, and "icon" must be non-null, or the lines below throw.
		Bundle bu = getIntent().getBundleExtra("newFriendMessage");
		cid = bu.getString("cid");
		iconUrl = bu.getString("icon");
		// An empty icon string skips the download entirely.
		if (!iconUrl.equals("")) {
			NetworkHttp.getBitmapFromNetwork(ICON,
					LandaviaApplication.getInstance().saveUserImg(), iconUrl, new ImageLoaderListener() {
						
						@Override
						public void onImageLoadComplete(int id, Bitmap imageBitmap,
								String imageUrl) {
							bt = imageBitmap;
							Filedata.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap, 1000));
							
						}
					});
		}
		// Bundle status "2" gives the add-friend label. Otherwise the current user's
		// private_status "2" selects viewing the service, and any other value selects opening it.
		if ("2".equals(bu.getString("status"))) {
			btn_agree.setText("同意添加好友");
		} else if (User.getInstance().getUserInfoModel().getPrivate_status().equals("2")) {
			btn_agree.setText("查看私人医生服务");
		} else {
			btn_agree.setText("开启私人医生服务");
		}
		// Dialog 15 is removed in onComplete only after a non-null user record arrives.
		showDialog(15);
		LandaviaApi.getUserByCid("", cid, USERINFO_FLAG, FriendInfoActivity.this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vback:
			LandaviaApplication.getInstance().finishActivity(this);
			break;
		case R.id.btn_agree:
			// The label itself holds the button's state, so the text compared here must match the
			// text set in initData exactly.
			if (btn_agree.getText().toString().equals("同意添加好友"))
				LandaviaApi.addNewfriend(cid, ADDNEWFRIEND_FLAG, FriendInfoActivity.this);
			else {
				toDoctorService();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 跳转到私人医生服务界面
	 */
	public void toDoctorService() {
		// With no type-3 entry, including when the list is empty, the range falls back to January
		// 1970.
		LastMeasureDataModel lastmeasure = findLastMeasures(3);
		Time time;
		if(lastmeasure != null){
			time = calculateTime(lastmeasure.getTime());
		}else{
			time = new Time("1970-1-1", "1970-1-31");
		}
		
		Intent intent = new Intent(FriendInfoActivity.this,
				PrivateDoctorServiceActivity.class);
		intent.putExtra("Type", 3);
		intent.putExtra("StartTime",time.getStartTime());// 传入起止时间
		intent.putExtra("EndTime", time.getEndTime());
		intent.putExtra("SubUserID", cid + "");
		// userInfo is filled only by the USERINFO_FLAG reply, so tapping before it arrives leaves
		// it null.
		intent.putExtra("name", userInfo.getReal_name());
		intent.putExtra("updateRedPoint", "0");
		intent.putExtra("url", iconUrl);
		LandaviaApplication.getInstance().startActivity(this, intent);

	}

	@Override
	public void onError(int id, int code, String msg) {
		LandaviaApplication.getInstance().handlerError(this, code, msg);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case USERINFO_FLAG:
			userInfo = JsonToModel.getUserByCid(data);
			break;
		case ADDNEWFRIEND_FLAG:
			result = JsonToModel.addNewFriend(data);
			break;
		default:
			break;
		}

	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case USERINFO_FLAG:
			if (userInfo != null) {
				vName.setText(userInfo.getReal_name());
				vmobile.setText(userInfo.getPhone_tel());
				vaddress.setText(userInfo.getAddress());
				// The raw gender code is shown first and replaced below for codes "1", "2" and
				// "0"; any other code stays as raw text.
				vgender.setText(userInfo.getGender()+"");

				if (!userInfo.getMeasure_date().equals("")
						&& userInfo.getMeasure_date().length() >= 1) {
					vdate.setText(getDateFormat(userInfo.getMeasure_date()));
				} else {
					vdate.setText("");
				}
				if (!userInfo.getBirthday().equals("")
						&& userInfo.getBirthday().length() >= 1) {

					vbirthday.setText(getDateFormat(userInfo.getBirthday()));
				} else {
					vbirthday.setText("");
				}

				if ("1".equals(userInfo.getGender())) {
					vgender.setText("男");
				} else if ("2".equals(userInfo.getGender())) {
					vgender.setText("女");
				} else if ("0".equals(userInfo.getGender())) {
					vgender.setText("机构");
				}
				// The progress dialog opened in initData is dismissed only on this non-null path.
				removeDialog(15);
			}
			break;
		case ADDNEWFRIEND_FLAG:
			// Closes this screen, then opens the user list once the add request has finished.
			finish();
			Intent intent = new Intent(this,UserListViewActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Converts a date for display. A value containing "-" is shown as is, any other value is
	 * converted as a timestamp to yyyy-MM-dd, and null or the literal "null" gives "".
	 */
	private String getDateFormat(String date) {
		String result = "";
		if (date != null && !date.equals("null")) {
			if (date.contains("-")) {
				result = date;
			} else {
				result = com.landavia.lib.android.utils.UtilsMethod.TimeStamp2Date(date,
						"yyyy-MM-dd");
			}
		}
		return result;
	}

	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		// The null check skips the update when the image view has not been bound.
		if (Filedata != null) {
			Filedata.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap, 1000));
		}

	}
	
	/**
	 * 判断一个月有多少天
	 */
	private String getDayFromYearAndMonth(String year, String month) {
		String result = "";
		String[] month_big = { "01", "03", "05", "07", "08", "10", "12" };
		String[] month_little = { "04", "06", "09", "11" };
		List<String> list_big = Arrays.asList(month_big);
		List<String> list_little = Arrays.asList(month_little);

		if (list_big.contains(String.valueOf(month))) {
			result = "31";
		} else if (list_little.contains(String.valueOf(month))) {
			result = "30";
		} else {
			int normalYear = Integer.parseInt(year);
			if ((normalYear % 4 == 0 && normalYear % 100 != 0)
					|| (normalYear % 400 == 0)) {
				result = "29";
			} else {
				result = "28";
			}
		}

		return result;
	}
	
	/**
	 * 找到最近一次测量数据
	 * 
	 * @param type
	 *            测量类型
	 */
	private LastMeasureDataModel findLastMeasures(int type) {
		// Takes the first entry whose measure type matches, in list order, and returns null if
		// none matches.
		LastMeasureDataModel result = null;
		for (int i = 0; i < lastMeasures.size(); i++) {
			LastMeasureDataModel data = lastMeasures.get(i);
			if (type == data.getMeasure_type()) {
				result = data;
				break;
			}
		}
		return result;
	}

	/**
	 * 计算时间戳所在月份的起止日期
	 */
	private Time calculateTime(String time) {
		// The converted string needs at least two dashes: year is taken before the first dash, and
		// month lies between the first and last dash. For example, a value of form yyyy-04-dd
		// gives start yyyy-04-1 and end yyyy-04-30.
		String normalTime = com.landavia.lib.android.utils.UtilsMethod.TimeStamp2Date(time);
		int firstLength = normalTime.indexOf("-");
		int lastLength = normalTime.lastIndexOf("-");
		String year = normalTime.substring(0, firstLength);
		String month = normalTime.substring(firstLength + 1, lastLength);
		String day = getDayFromYearAndMonth(year, month);
		// The start day is written unpadded as "-1", while the month keeps the padding from the
		// converted string.
		return new Time(year + "-" + month + "-1", year + "-" + month + "-"
				+ day);
	}
	
	/**
	 * Holds the month range whose two values are passed on as the StartTime and EndTime extras.
	 */
	private class Time {
		private String startTime;
		private String endTime;

		public Time(String start, String stop) {
			this.startTime = start;
			this.endTime = stop;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}
	}

}
