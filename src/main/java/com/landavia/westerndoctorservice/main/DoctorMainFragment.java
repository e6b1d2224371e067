/*
 * Fragment showing a pull-to-refresh list of patient or friend entries backed by
 * getMainItemMessageAdapter. List gestures become messages to a Handler built in the constructor:
 * pull-down sends UPDATA, reaching the end sends UPDATEMORE. The handler also takes codes 6–9 to
 * show or hide the empty-state panel. The handler and plist are both given to the adapter, so the
 * adapter fills the same list that onItemClick reads. showTime, taken from the arguments or saved
 * state, picks the mode: 0 adds an invite-contacts header and opens FriendInfoActivity, 1 opens
 * PrivateDoctorServiceActivity.
 */
package com.landavia.westerndoctorservice.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.adapter.getMainItemMessageAdapter;
import com.landavia.westerndoctorservice.client.AddContactsActivity;
import com.landavia.westerndoctorservice.model.DoctorNewFriends;
import com.landavia.westerndoctorservice.model.LastMeasureDataModel;
import com.landavia.westerndoctorservice.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DoctorMainFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener<ListView>,PullToRefreshBase.OnLastItemVisibleListener{
	/**
	 * Points at the most recently created instance; it is set only when onCreateView runs without
	 * saved state.
	 */
	public static DoctorMainFragment doctorMainFragment;
	
	public PullToRefreshListView listview;//消息病人数据列表
	private getMainItemMessageAdapter adapter;
	public RelativeLayout error_message_main;
	private Handler handler;
	private static final int UPDATA = 0;// 下拉刷新数据
	private static final int UPDATEMORE = 1;// 加载更多数据
	public static final int NOTIFYDATASETCHANGED = 2;
	
	
	public TextView gmessage2;
	private ImageView gimg;
	
	// 删除红点标记
	public final int DELETE_RED_POINT_FLAG = 801;
	/**
	 * showTime and change_flag come from the arguments and are passed to the adapter; an unset
	 * argument reads as 0.
	 */
	private int showTime = 0,
			           change_flag; //切换标记
	private final int SHOW_TYPE_FLAG = 0;
	
	
	// 添加产品标记
	private final int ADD_PRODUCT_FLAG = -1114130;
	
	 /**
	  * When set, the next onResume refreshes the adapter once and clears the flag.
	  */
	 public boolean isChangeFlag=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			Bundle bundle =getArguments();
			doctorMainFragment=this;
            if(bundle!=null){
            	showTime = bundle.getInt("showTime");
            	change_flag =bundle.getInt("change_flag");
            }
			
		}else{
			// On re-creation the user id and token saved in onSaveInstanceState are written back
			// into User.getInstance().
			showTime=savedInstanceState.getInt("showTime");
			change_flag=savedInstanceState.getInt("change_flag");
			User.getInstance().setId(savedInstanceState.getString("userID"));
			User.getInstance().setToken(savedInstanceState.getString("token"));
		}

			
		View root = inflater.inflate(R.layout.product_fragment, container, false);
		listview = (PullToRefreshListView) root.findViewById(R.id.list);
		error_message_main=(RelativeLayout) root.findViewById(R.id.error_message_main);
		gmessage2=(TextView) root.findViewById(R.id.gmessage2);
		gimg=(ImageView) root.findViewById(R.id.gimg);
		if(showTime == 0){
			listview.addHeaderView(addListViewHeaderView());
		}
		
		// The adapter gets plist itself, not a copy, so entries it adds are the ones onItemClick
		// indexes.
		adapter =new getMainItemMessageAdapter(showTime,change_flag,plist,getActivity(),handler);
		listview.setAdapter(adapter);
		// Starts a refresh as soon as the view is built.
		listview.aotoRefresh();
		listview.setOnItemClickListener(this);
		listview.setOnRefreshListener(this);
		listview.setOnLastItemVisibleListener(this);
		
		return root;
	}
	
	@Override
	public void onResume() {
		if(isChangeFlag){
			adapter.notifyDataSetChanged();
			isChangeFlag = false;
		}
		super.onResume();
	}
	
		
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("userID",User.getInstance().getId());
		outState.putString("token",User.getInstance().getToken());
		outState.putInt("showTime",showTime);
		outState.putInt("change_flag",change_flag);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	

	}

	public DoctorMainFragment() {
		// Built in the constructor so it already exists when onCreateView hands it to the adapter.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case UPDATA:
					adapter.update();
					break;
				case UPDATEMORE:
					adapter.updateMore();
					break;
				case NOTIFYDATASETCHANGED:
					adapter.notifyDataSetChanged();
					break;
				// Codes 6–9 switch between the list and the error panel and pick its message: 7 is
				// no appointments, 8 is no data, 9 is no more messages.
				case 6:
					error_message_main.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					break;
				case 7:
					error_message_main.setVisibility(View.VISIBLE);
					gmessage2.setText("没有预约挂号信息");
					gimg.setVisibility(View.VISIBLE);
					break;
				case 8:
					error_message_main.setVisibility(View.VISIBLE);
					gmessage2.setText("没有数据");
					gimg.setVisibility(View.VISIBLE);
					break;
				case 9:
					error_message_main.setVisibility(View.VISIBLE);
					gimg.setVisibility(View.VISIBLE);
					gmessage2.setText("没有更多的消息");
					break;
				default:
					break;
				}
				
			}
		};
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case ADD_PRODUCT_FLAG:
			Intent acIntent = new Intent(getActivity(),
					AddContactsActivity.class);
			LandaviaApplication.getInstance().startActivity(getActivity(),
					acIntent);
			break;
		default:
			break;
		}

	}

	
	public List<DoctorNewFriends> plist = new LinkedList<DoctorNewFriends>();

	


	/**
	 * ListViewHeader
	 * 
	 * @return
	 */
	private View addListViewHeaderView() {
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT,
				ListView.LayoutParams.MATCH_PARENT));
		fl.setBackgroundResource(R.drawable.option_select_bg);
		TextView addContacts = new TextView(getActivity());

		addContacts.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		// Converts 50dp to pixels for the current screen density, e.g. 100px at density 2.0.
		addContacts.setMinHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics()));
		addContacts.setText("邀请通讯录好友");
		addContacts.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.btn_addto), null, null, null);
		addContacts.setCompoundDrawablePadding(10);
		addContacts.setTextSize(19);
		addContacts.setTextColor(getResources().getColor(R.color.product_add_addcolor));
		addContacts.setGravity(Gravity.CENTER);
		fl.setClickable(true);
		fl.setId(ADD_PRODUCT_FLAG);
		fl.setOnClickListener(this);
		fl.addView(addContacts);
		fl.setVisibility(View.VISIBLE);
		return fl;
	}


	@Override
	public void onLastItemVisible() {
		// Each time the last row becomes visible, the adapter loads the next page.
		handler.sendEmptyMessage(UPDATEMORE);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

		// The pull indicator is cleared after a fixed 500ms, whether or not the adapter's update
		// has finished.
		handler.postDelayed(new Runnable() {
			public void run() {
				 listview.noticeRefreshComplete();
			}
		}, 500);
		handler.sendEmptyMessage(UPDATA);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (showTime == 0){
		  
			Intent in=new Intent(getActivity(),FriendInfoActivity.class);
			Bundle bd=new Bundle();
			// In mode 0 the header added in onCreateView takes list position 0, so row n maps to
			// plist index n-1.
			bd.putString("cid", plist.get(position-1).getUser().getId());
			bd.putString("icon", plist.get(position-1).getUser().getPortrait());
			bd.putString("status", plist.get(position-1).getStatus());
			in.putExtra("newFriendMessage", bd);
			LandaviaApplication.getInstance().startActivity(getActivity(), in);
			
		}else if(showTime == 1){//私人医生
			
			Time time;
			// Uses the first stored measurement of type 3, if any, to choose the month range sent
			// to the next screen.
			LastMeasureDataModel lastMeasureDataModel = findLastMeasures(3);
			if (null != lastMeasureDataModel){
					time = calculateTime(lastMeasureDataModel.getTime());
			}else
			{// 如果没有上次测量时间则显示1970-1-1 ~ 1970-1-31的数据
				time = new Time("1970-1-1", "1970-1-31");
			}
			
			Intent intent = new Intent(getActivity(),
					PrivateDoctorServiceActivity.class);
			intent.putExtra("Type", 3);
			// The current reply status is passed as the red-point flag and then set to "0", so a
			// later refresh of this row shows it as read.
			intent.putExtra("updateRedPoint", 
					plist.get(position).getReply_status());
			plist.get(position).setReply_status("0");
			intent.putExtra("url", plist.get(position).getUser().getPortrait());
			intent.putExtra("StartTime", time.getStartTime());
			intent.putExtra("EndTime", time.getEndTime());
			intent.putExtra("SubUserID", plist.get(position).getUser().getId()+"");
			intent.putExtra("name", plist.get(position).getUser().getReal_name());
			// Sets the SubUserID extra again, this time as the raw id value, replacing the string
			// put two lines above.
			intent.putExtra("SubUserID",plist.get(position).getUser().getId());
			LandaviaApplication.getInstance().startActivity(getActivity(),
					intent);
		}
		
	}
	
	/**
	 * 
	 * 获取指定时间戳所在月份的开头日期和截止日期
	 * 
	 * @param timestamp 指定时间戳
	 * 
	 * @return Time, 开头日期和截止日期，格式如：2014-01-1
	 * 
	 */
	private Time calculateTime(String timestamp)
	{
		// Expects a dash-separated date, e.g. "2014-02-15" gives year "2014" and month "02", which
		// produces the range "2014-02-1" to "2014-02-28".
		String date = UtilsMethod.TimeStamp2Date(timestamp);
		int firstLength = date.indexOf("-");
		int lastLength = date.lastIndexOf("-");
		String year = date.substring(0, firstLength);
		String mouth = date.substring(firstLength+ 1, lastLength);
		String day_long = getDayFromYearAndMonth(year, mouth);
		
		return new Time(year + "-" + mouth + "-1", year + "-" + mouth + "-" +day_long);
	}
	/**
	 * 
	 * 获取指定年度和月份的当月天数
	 * 
	 */
	private String getDayFromYearAndMonth(String year, String month)
	{
		String bigMonths[] = {"01", "03", "05", "07", "08", "10", "12"};
		String littleMonths[] = {"04", "06", "09", "11"};
		
		String day = "28";
		List<String> bigMonthList = Arrays.asList(bigMonths);
		List<String> littleMonthList = Arrays.asList(littleMonths);
		// The month must be two digits: "4" matches neither list and is handled as February.
		if (bigMonthList.contains(String.valueOf(month))) {  
	          day = "31";  
	    } else if (littleMonthList.contains(String.valueOf(month))) {  
	          day = "30";  
	    } else {
			int yearnum = Integer.parseInt(year);
			// Gregorian leap rule: 2016 and 2000 give 29, 1900 gives 28.
			if ((yearnum % 4 == 0 && yearnum % 100 != 0) || yearnum % 400 == 0)
				day = "29";
			else
				day = "28";
		}
		
		return day;
	}
	
	/**
	 * Holds the start and end date strings for one month range.
	 */
	private class Time
	{
		private String startTime;
		private String endTime;
		
		public Time(String stime, String etime)
		{
			this.startTime = stime;
			this.endTime = etime;
		}
		
		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}
	}
	
	
	private List<LastMeasureDataModel> lastMeasures = new ArrayList<LastMeasureDataModel>();

	/**
	 * 查找测量
	 * 
	 * @param measureType
	 * @return
	 */
	private LastMeasureDataModel findLastMeasures(int measureType) {
		LastMeasureDataModel result = null;
		// Returns the first entry with the matching type, or null if none matches or the list is
		// empty.
		for (int i = 0; i < lastMeasures.size(); ++i) {
			LastMeasureDataModel reading = lastMeasures.get(i);

			if (measureType == reading.getMeasure_type()) {
				result = reading;
				break;
			}

		}
		return result;
	}
}
