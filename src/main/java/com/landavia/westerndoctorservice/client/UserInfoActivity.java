/*
 * Loads one user's record from the server, using the id and type passed in the starting intent,
 * and fills the profile views. InitData starts the request with this activity as the listener.
 * onDao parses the reply into userInfo and sets isResule; onComplete then either fills the views
 * or shows a message and finishes. Dialog 15 is shown while a request runs and removed on
 * completion or error. Unbinding runs from the device row to the confirm dialog, then
 * operateDevice, then onComplete, which clears the stored device.
 */
package com.landavia.westerndoctorservice.client;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.PrivateDoctorServiceActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.LastMeasureDataModel;
import com.landavia.westerndoctorservice.model.UserList;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one user's profile, loaded by the "cid" and "userType" intent extras, and lets the user
 * open the doctor service view, open the VIP page, or bind (btn_bangding) or unbind (the device row)
 * the user's device.
 */
public class UserInfoActivity extends SwipeBackActivity 
implements View.OnClickListener , ImageLoaderListener,NetworkListener {

	private ImageView Filedata;
	private String cid;
	/**
	 * Holds the portrait decoded from the downloaded file, kept after it is shown.
	 */
	private Bitmap bt = null;
	private TextView uName, uisvip, udate, ugender, ubirthday, umobile, uaddress;
	private TextView deviceNo;
	private RelativeLayout uback;
	private Button btn_vip,start_service,btn_bangding;
	private TextView user_expire_time ,user_expire_time_text;
	private FrameLayout show_expire_times;
	private LinearLayout show_expire_times_line;
	/**
	 * Request id for the user lookup; onDao and onComplete switch on it to tell this reply from
	 * the unbind reply.
	 */
	private final int USERINFO_FLAG = 291;
	private ToolBar userinfo_bar;
	private TextView height,weight;
	/**
	 * Filled only by onDao. The click handlers, the unbind dialog and onActivityResult read it
	 * without a null check, except start_service.
	 */
	private UserList userInfo;
	/**
	 * Searched by findLastMeasures. It starts empty, so the start_service lookup returns null
	 * unless entries are added.
	 */
	private List<LastMeasureDataModel> lastMeasures = new ArrayList<LastMeasureDataModel>();
	/**
	 * Set by onDao for USERINFO_FLAG. onComplete reads it to choose between filling the views and
	 * finishing.
	 */
	private boolean isResule = false;
	/**
	 * The portrait address from the loaded record, passed as the "url" extra to the doctor service
	 * screen.
	 */
	private String url = null;
	private String userType;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int VIP=135;
	/**
	 * Listener id for the unbind request, checked in onError and onComplete.
	 */
	private static final int OPERATEDEVICE=136;
	private static final int BANDLEDEVICE=137;
	/**
	 * Dialog id of the unbind confirmation built in onCreateDialog.
	 */
	private static final int JIEBANG=35;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		InitUIView();
		InitData();
	}

	// 初始化控件
	public void InitUIView() {
		userinfo_bar=(ToolBar) findViewById(R.id.userinfo_bar);
		// The toolbar back button and the hardware back key both finish through the application
		// object, not by a plain finish().
		userinfo_bar.setBackListener(new onBackListener() {
			
			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(
						UserInfoActivity.this);
			}
		});
		uName = (TextView) findViewById(R.id.uName);
		uisvip = (TextView) findViewById(R.id.uisvip);
		udate = (TextView) findViewById(R.id.udate);
		ugender = (TextView) findViewById(R.id.ugender);
		ubirthday = (TextView) findViewById(R.id.ubirthday);
		umobile = (TextView) findViewById(R.id.umobile);
		uaddress = (TextView) findViewById(R.id.uaddress);
		Filedata = (ImageView) findViewById(R.id.Filedata);
		user_expire_time = (TextView) findViewById(R.id.user_expire_time);
		show_expire_times = (FrameLayout) findViewById(R.id.show_expire_times);
		show_expire_times_line = (LinearLayout) findViewById(R.id.show_expire_times_line);
		user_expire_time_text = (TextView) findViewById(R.id.user_expire_time_text);
		deviceNo=(TextView) findViewById(R.id.deviceNo);
		btn_vip= (Button) findViewById(R.id.btn_vip);
		btn_bangding= (Button) findViewById(R.id.btn_bangding);
		btn_bangding.setOnClickListener(this);
		findViewById(R.id.device).setOnClickListener(this);
		btn_vip.setOnClickListener(this);
		start_service=(Button) findViewById(R.id.start_service);
		start_service.setOnClickListener(this);
		height=(TextView) findViewById(R.id.height);
		weight=(TextView) findViewById(R.id.weight);
	}

	// 页面初始化加载数据
	private void InitData() {
		start_service.setText("查看医生服务");
		cid = getIntent().getStringExtra("cid");
		userType = getIntent().getStringExtra("userType");
		// Types "5" and "6" hide the service button at the start; onComplete may show it again
		// through showTiYanDate.
		if ("5".equals(userType) || "6".equals(userType)) {
			start_service.setVisibility(View.GONE);
		} else {
			start_service.setVisibility(View.VISIBLE);
		}
		// Id 15 is not handled in onCreateDialog here, so the superclass builds it. It stays up
		// until onComplete or onError removes it.
		showDialog(15);
		LandaviaApi.getUserByCid(userType, cid, USERINFO_FLAG, this);
	}

	// 加载用户信息图片
	public void showUserInfoImg(String url) {
		// A null or empty address skips the download, leaving the layout's default image.
		if (url != null && url.length() > 0)

		{
			NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1, url,
					true, new FileLoaderListener() {

						@Override
						public void onFileLoadComplete(int id, String filePath) {
							// The file is decoded only if it exists, so a failed download leaves
							// the current image in place.
							File file = new File(filePath);
							if (file.exists()) {
								if (filePath != null) {
									bt = BitmapFactory.decodeFile(filePath);
									Filedata.setImageBitmap(BitmapUtils
											.toRoundCorner(bt, 1000));
								}
							}
						}
					});
		}
	}

	// 体验日期
	public void showTiYanDate(String expireDate) {
		// The label text comes from the intent's userType, which must be numeric here or parseInt
		// throws. Values other than 1 or 2 leave the label unchanged.
		if ((userType != null && userType.length() > 0)) {
			show_expire_times.setVisibility(View.VISIBLE);
			show_expire_times_line.setVisibility(View.VISIBLE);
			start_service.setVisibility(View.VISIBLE);
			// A null expire date hides both the day count block and its divider line, but the
			// service button stays visible.
			if (expireDate != null)
				user_expire_time.setText(expireDate + "天");
			else {
				show_expire_times.setVisibility(View.GONE);
				show_expire_times_line.setVisibility(View.GONE);
			}
			if (Integer.parseInt(userType) == 1) {
				user_expire_time_text.setText("会员天数");
			}
			else if (Integer.parseInt(userType) == 2) {
				user_expire_time_text.setText("体验天数");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_vip:
			Intent intent2=new Intent();
			intent2.setClass(this,KaiTongVipActivity.class );
			intent2.putExtra("user", userInfo);
			intent2.putExtra("type", "1");
			startActivityForResult(intent2, VIP);
			break;
		case R.id.btn_bangding:
			startActivityForResult(new Intent(this, BandleDeviceActivity.class).putExtra("user", userInfo), BANDLEDEVICE);
			break;
		case R.id.device:
			showDialog(JIEBANG);
			break;
		case R.id.start_service:
			// Without a loaded record the click does nothing. Otherwise it picks a one-month range
			// from the first measurement of type 3, or a fixed fallback range.
			if (userInfo != null) {
				Time time=null;
				LastMeasureDataModel result = findLastMeasures(3);
				if(result!=null&&lastMeasures!=null){
					time=calculateTime(result.getTime());
				}else{
					time=new Time("1970-1-1", "1970-1-31");
				}
				Intent   intent = new Intent(
					this, PrivateDoctorServiceActivity.class);
				intent.putExtra("Type", 3);
				intent.putExtra("StartTime", time.getStartTime());
				intent.putExtra("EndTime", time.getEndTime());

				// cid + "" turns a null cid into the text "null" instead of passing null.
				intent.putExtra("SubUserID", cid + "");
				intent.putExtra("name", userInfo.getReal_name());
				intent.putExtra("updateRedPoint", "0");

				intent.putExtra("url", url);
				LandaviaApplication.getInstance().startActivity(this, intent);
			}
			break;
		case R.id.cancel:
			// Removing the dialog, not just dismissing it, makes onCreateDialog rebuild it next
			// time with the current name.
			removeDialog(JIEBANG);
			break;
		case R.id.confirm:
			removeDialog(JIEBANG);
			showDialog(15);
			// The "2" argument is passed as is to operateDevice. Success clears the device in
			// onComplete; failure shows a toast in onError.
			LandaviaApi.operateDevice(userInfo.getId(), userInfo.getDevice(), "2", this, OPERATEDEVICE);
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child screens change nothing. A bind result carries the new number
		// in the "deviceNo" extra, and a VIP result hides the VIP button.
		if(resultCode==RESULT_OK){
			if(requestCode==BANDLEDEVICE){
				userInfo.setDevice(data.getStringExtra("deviceNo"));
				deviceNo.setText("设备号："+ data.getStringExtra("deviceNo"));
			}else if(requestCode==VIP){
				btn_vip.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		if(id==JIEBANG){
			dialog=new Dialog(this, R.style.dialog_no_title);
			dialog.setContentView(R.layout.true_or_false_dialog);
			// Built once per id and cached by the activity. The confirm and cancel buttons route
			// back to onClick through this activity.
			dialog.getWindow().setGravity(Gravity.CENTER);
			((TextView)dialog.findViewById(R.id.dialog_context)).setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			((TextView)dialog.findViewById(R.id.dialog_context)).setText("你是否要解绑"+userInfo.getReal_name()+"的设备?");
			dialog.findViewById(R.id.confirm).setOnClickListener(this);
			dialog.findViewById(R.id.cancel).setOnClickListener(this);
			dialog.show();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * The month is the text between the first and last dash of the converted timestamp. For a
	 * month part "04" the range runs from "<year>-04-1" to "<year>-04-30".
	 */
	private Time calculateTime(String timestamp) {
		String date = UtilsMethod.TimeStamp2Date(timestamp);
		int firstLength = date.indexOf("-");
		int lastLength = date.lastIndexOf("-");
		String time = date.substring(0, firstLength);
		String month = date.substring(firstLength + 1, lastLength);
		String day = getDayFromYearAndMonth(time, month);
		return new Time(time + "-" + month + "-1", time + "-" + month + "-"
				+ day);
	}

	/**
	 * Months are matched only in two-digit form. Anything outside both lists takes the February
	 * branch: for year 2000 (divisible by 400) it returns 29, and for 1900 (divisible by 100 but
	 * not 400) it returns 28.
	 */
	private String getDayFromYearAndMonth(String year, String month) {
		String[] months_big = new String[] { "01", "03", "05", "07", "08", "10",
				"12" };
		String[] months_little = new String[] { "04", "06", "09", "11" };
		String result;
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		if (list_big.contains(String.valueOf(month))) {
			result = "31";
		} else if (list_little.contains(String.valueOf(month))) {
			result = "30";
		} else {
			int yearInt = Integer.parseInt(year);
			if ((yearInt % 4 == 0 && yearInt % 100 != 0)
					|| (yearInt % 400 == 0)) {
				result = "29";
			} else {
				result = "28";
			}
		}
		return result;
	}

	/**
	 * Carries the start and end text that becomes the StartTime and EndTime extras.
	 */
	private class Time {

		private String startTime, endTime;

		public Time(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}
	}

	/**
	 * Returns the first entry with a matching type in list order, or null if there is none.
	 */
	private LastMeasureDataModel findLastMeasures(int type) {
		LastMeasureDataModel result = null;
		for (int i = 0; i < lastMeasures.size(); i++) {
			LastMeasureDataModel item = lastMeasures.get(i);
			if (type == item.getMeasure_type()) {
				result = item;
				break;
			}
		}
		return result;
	}

	@Override
	public void onError(int id, int code, String meg) {
		removeDialog(15);
		LandaviaApplication.getInstance().handlerError(this, code, meg);
		removeDialog(15);
		// The unbind failure toast is shown after the application's own error handling.
		if(id==OPERATEDEVICE){
			Toast.makeText(getApplicationContext(), "解绑设备失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDao(int id, JSONObject jsonObj) {
		switch (id) {
		case USERINFO_FLAG:
			// The reply is parsed twice; userInfo is replaced only when parsing gives a record, so
			// a failed parse keeps any earlier value.
			if (JsonToModel.getUserByCid(jsonObj) != null) {
				userInfo = JsonToModel.getUserByCid(jsonObj);
				isResule = true;
			}else{
				isResule = false;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case OPERATEDEVICE:
			// A finished unbind clears the device locally, so the label shows the prefix with an
			// empty number.
			userInfo.setDevice("");
			deviceNo.setText("设备号："+ userInfo.getDevice());
			removeDialog(15);
			break;
		case USERINFO_FLAG:
			if(isResule){
				if (userInfo != null) {
					uName.setText(userInfo.getReal_name());
					uisvip.setText(userInfo.getUisvip());
						// An empty string or "0" counts as no measurement date. Anything else goes
						// through getDateFormat.
						if (!userInfo.getMeasure_date().equals("") && !userInfo.getMeasure_date().equals("0")) 
							udate.setText(getDateFormat(userInfo.getMeasure_date()));
						else
							udate.setText("");
					ugender.setText(userInfo.getGender()+"");
					url = userInfo.getPortrait();
					showUserInfoImg(url);

					// The day count block is shown only for record types "3" and "4".
					if (userInfo.getUserTypes().equals("3") || userInfo.getUserTypes().equals("4"))
						showTiYanDate(userInfo.getLast_day());

					if (!userInfo.getBirthday().equals("") && !userInfo.getBirthday().equals("0")) 
						ubirthday.setText(getDateFormat(userInfo.getBirthday()));
					else
						ubirthday.setText("");
					
					// This hide based on the intent type is overridden below by the check on the
					// record's own type.
					if("1".equals(userType)){
						btn_vip.setVisibility(View.GONE);
					}
					umobile.setText(userInfo.getPhone_tel());
					uaddress.setText(userInfo.getAddress());
					height.setText(userInfo.getHeight());
					weight.setText(userInfo.getWeight());
					// Gender codes 1 and 2 map to text, 0 clears it, and any other value keeps the
					// raw text set above.
					if ("1".equals(userInfo.getGender())) 
						ugender.setText("男");
					else if ("2".equals(userInfo.getGender())) 
						ugender.setText("女");
					else if("0".equals(userInfo.getGender()))
						ugender.setText("");
					deviceNo.setText("设备号："+ userInfo.getDevice());
					removeDialog(15);
					
					if(userInfo.getUserTypes().equals("1"))
						btn_vip.setVisibility(View.GONE);
					else
						btn_vip.setVisibility(View.VISIBLE);
					
					// Record type "0" hides the device row, so an unbind cannot start for that
					// user.
					if(userInfo.getUserTypes().equals("0"))
						findViewById(R.id.device).setVisibility(View.GONE);
					else
						findViewById(R.id.device).setVisibility(View.VISIBLE);
					
					removeDialog(15);
				}
			}else{
				// Reached when onDao found no record; the screen closes because it has nothing to
				// show.
				Toast.makeText(this, "没有获取到数据", Toast.LENGTH_SHORT).show();
				LandaviaApplication.getInstance().finishActivity(this);
			}
			break;
		}
	}

	private String getDateFormat(String result) {
		String date = "";
		// Null or the literal text "null" gives an empty string. Text with a dash is taken as
		// already formatted, and anything else is treated as a timestamp and formatted as
		// yyyy-MM-dd.
		if(result == null || result.equals("null"))
			return date;
			
		if(result.contains("-")){
			date = result;
		}else{
			date = UtilsMethod.TimeStamp2Date(result, "yyyy-MM-dd");
		}
		return date;
	}

	
	// 加载用户信息图片

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		// Same 1000 corner radius as the file path in showUserInfoImg.
		if (Filedata != null) {
			Filedata.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap, 1000));
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes through the application, and the event still goes on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LandaviaApplication.getInstance().finishActivity(
					UserInfoActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}

}
