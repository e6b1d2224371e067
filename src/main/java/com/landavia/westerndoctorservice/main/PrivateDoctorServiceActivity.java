/*
 * Runs a chat screen between a doctor and one user: it lists the user's messages with their
 * replies, sends text, voice, pictures and articles, and keeps polling for the newest message.
 * onCreate reads the user id, name and red-point flag, builds the views in initUI, then wires the
 * adapter, recorder and picture helper in initData, and starts a thread that posts message 10
 * every two seconds. The handler turns that message into a one-item fetch in MyAdapter, whose
 * onDao merges new items and replies into its list. Sends go through LandaviaApi.addSuggest with a
 * request id; the activity's onDao stores parsed results in fields that onComplete, keyed by the
 * same id, then reads. The isupdata flag ends the polling loop and gates the handler, and
 * isPushFlag on MainActivity is set from start or restart until onStop.
 */
package com.landavia.westerndoctorservice.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshBase.OnLastItemVisibleListener;
import com.landavia.lib.android.PullListView.PullToRefreshBase.OnRefreshListener;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.AudioLoaderListener;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.article.ArtWWW;
import com.landavia.westerndoctorservice.article.SendArticle;
import com.landavia.westerndoctorservice.audio.AudioCompletionListener;
import com.landavia.westerndoctorservice.audio.RecordButton;
import com.landavia.westerndoctorservice.audio.RecordManager;
import com.landavia.westerndoctorservice.client.Icon;
import com.landavia.westerndoctorservice.client.Icon.onLoadLocalImageListener;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.MyImages;
import com.landavia.westerndoctorservice.model.Reply;
import com.landavia.westerndoctorservice.model.Suggest;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserList;
import com.landavia.westerndoctorservice.swipeView.GravitySensor;
import com.landavia.westerndoctorservice.swipeView.GravitySensor.GravitySensorStatus;
import com.landavia.westerndoctorservice.swipeView.GravitySensor.onGravitySensorListener;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.util.FaceConversionUtil;
import com.landavia.westerndoctorservice.serviceonline.FaceRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** 私人医生服务聊天界面*/
public class PrivateDoctorServiceActivity extends SwipeBackActivity implements onGravitySensorListener,OnClickListener,OnLastItemVisibleListener,OnRefreshListener<ListView>,NetworkListener,onLoadLocalImageListener,AudioCompletionListener{

	/**
	 * Request code for the article editor started with startActivityForResult; onActivityResult
	 * sends the chosen article under SENDSUGGESTBYEX.
	 */
	private static final int SENDART = 0;
	/**
	 * Request id for voice and picture uploads: onDao parses the upload result into uploadContent,
	 * and onComplete shows a toast, deletes the recording file and triggers a poll.
	 */
	private static final int SENDSUGGEST = 5;
	/**
	 * Request id for text and article sends: onDao sets isSend when the status code is "0", and
	 * onComplete triggers a poll.
	 */
	private static final int SENDSUGGESTBYEX = 61445;
	/** 获取用户详细信息*/
	private static final int GETUSERINFOFLAG = 1044483;
	/**
	 * Request id of MyAdapter's one-item poll; its onDao branch merges the newest message and its
	 * replies into the list.
	 */
	private static final int GETNEWMESSAGE = 255;
	/**
	 * Used as the view id of every reply voice icon built in getView, so MyAdapter.onClick can
	 * tell reply playback apart from dotoct_voice.
	 */
	private final int REPLY_VOICE_BY_USER = 61455;
	private RecordButton btn_voice;
	public PullToRefreshListView listView;
	private LinearLayout linearlayout_private_doctor_service;
	private TextView title;
	/** 当前界面实例 */
	public static PrivateDoctorServiceActivity privateDoctorServiceActivity;
	private EditText et_sendmessageEdit;
	private ImageView chat_pic;
	private RelativeLayout error_message_private;
	private MyAdapter uAdapter;
	/** 本地图片工具类*/
	private Icon icon;
	private RecordManager recordManager;
	/** 发送语音本地地址*/
	private String viocePath;
	private ImageView chat_voice;
	private boolean isSend = false;
	private boolean isInitComplete = false;
	/** 输入方式标志：true文字输入、false语音输入*/
	private boolean VOICE_OR_WORDS = true;
	private String name;
	/** 判断有无输入表情*/
	private boolean isSendExpression = false;
	/** 是否带有receiver参数启动*/
	private boolean isMyReceiver = false;
	/** 用户ID*/
	public String SubUserID = null;
	
	/** 回复语音播放*/
	private String replyPathVoice = null;
	/**
	 * Index, within its message, of the reply whose voice was chosen last; onClick passes it as
	 * the id of the audio download.
	 */
	private int replyFlag = 0;
	/** 回复信息的下标*/
	private int myFlag = 0;
	/** 用户的基本信息*/
	private UserList userInfo = null;
	/** 正在播放语音的控件*/
	private ImageView iv = null;
	private final String TAG = "PrivateDoctorServiceActivity";
	/**
	 * Result of the last SENDSUGGEST upload as parsed in onDao; onComplete picks the success or
	 * failure toast from it.
	 */
	private boolean uploadContent = false;
	/**
	 * Round-cornered head for every reply row; it is filled by showUserReplyImg, and rows fall
	 * back to the default icon while it is null.
	 */
	private Bitmap userHead = null;
	private String url;
	/**
	 * "0" means there is no red point to clear. Any other value, null included, calls
	 * deleteRedPoint in initData and makes both exit paths set isChangeFlag true; for example a
	 * launch with no "updateRedPoint" extra leaves null, and !"0".equals(null) is true.
	 */
	private String updateRedPoint = "0";
	private InputMethodManager inputManager=null;
	/**
	 * Taken from the "startMearsure" extra; when true, the tracking button is clicked
	 * automatically once the user's details arrive.
	 */
	boolean startMearsure=false;
	/**
	 * Registered in onResume and unregistered in onPause, so orientation callbacks arrive only
	 * while the screen is in front.
	 */
	private GravitySensor mGSensor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though the text field is
		// visible.
		getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_private_doctor_service);
		// A fresh start reads the intent; a restore reads the bundle written by
		// onSaveInstanceState and also puts the user id and token back into the User singleton, so
		// requests made after a restore carry them.
		if (savedInstanceState==null){
			SubUserID = getIntent().getStringExtra("SubUserID");
			name=getIntent().getStringExtra("name");
			updateRedPoint=getIntent().getStringExtra("updateRedPoint");
		}
		else{
			SubUserID  = savedInstanceState.getString("SubUserID");
			name=savedInstanceState.getString("name");
			updateRedPoint=savedInstanceState.getString("updateRedPoint");
			User.getInstance().setId(savedInstanceState.getString("userID"));
			User.getInstance().setToken(savedInstanceState.getString("token"));
		}
		// The static instance is set before initUI and initData, so other code can reach this
		// screen as soon as it is created.
		privateDoctorServiceActivity=this;
		// initUI must run first: initData uses title, listView and btn_voice, which initUI finds.
		initUI();
		initData();
		// isPushFlag is true from create or restart until onStop. A push opened after the app was
		// closed starts this screen with no main screen.
		if (MainActivity.mainactivity != null) {
			MainActivity.mainactivity.isPushFlag=true;
		}
		// The polling thread runs until isupdata turns false, which onDestroy and the back button
		// do.
		new Thread(new reSetThread()).start();
		// The sensor exists before onResume calls registerListener, because onCreate always
		// finishes before onResume.
		mGSensor = new GravitySensor(this);
		mGSensor.setListener(this);
		startMearsure=getIntent().getBooleanExtra("startMearsure", false);
	}
	
	/**
	 * Lets other code request an immediate poll, but only while MainActivity has isRefresh set;
	 * the adapter's new-message branch clears that flag again.
	 */
	public void getNewData(){
		if(MainActivity.mainactivity.isRefresh){
			handler.sendEmptyMessage(10);
		}
	}
	
	/**
	 * Stores the five strings that the restore branch of onCreate reads back.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", name);
		outState.putString("SubUserID", SubUserID);
		outState.putString("updateRedPoint", updateRedPoint);
		outState.putString("userID", User.getInstance().getId());
		outState.putString("token", User.getInstance().getToken());
	};
	
	protected void onResume() {
		super.onResume();
		// Re-enables handling of message 10; it does not restart the polling thread, which ends
		// for good once it has seen isupdata false.
		isupdata=true;
		mGSensor.registerListener();
	};

	protected void onPause() {
		mGSensor.unregisterListener();
		super.onPause();
	};
	
	/**
	 * Loop condition of reSetThread and gate on message 10 in the handler; true from construction
	 * and set again in onResume.
	 */
	private boolean isupdata=true;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // Drops pending refresh messages so none reach the adapter after destroy. The one the
		 // polling thread may still post before it sees isupdata false is ignored by the handler.
		 handler.removeCallbacksAndMessages(null);
		// Stops any voice still playing before the recorder is released, so no completion callback
		// reaches a destroyed screen.
		recordManager.stopPlay();
		recordManager.destroy();
		userInfo = null;
		SubUserID = null;
		isupdata=false;
	};
	@Override
	protected void onStop() {
		if (MainActivity.mainactivity != null) {
			MainActivity.mainactivity.isPushFlag=false;
		}
		super.onStop();
	  };
	  
	@Override
	protected void onRestart() {
		if (MainActivity.mainactivity != null) {
			MainActivity.mainactivity.isPushFlag=true;
		}
		super.onRestart();
	};
	
	/**
	 * Sleeps two seconds and posts message 10, over and over; the handler then calls getNewMessage
	 * on its own thread. Because isupdata is checked only after each sleep and post, one more
	 * message can follow after it turns false.
	 */
	class reSetThread implements Runnable{
		@Override
		public void run() {
			while(isupdata){
				try {
					Thread.sleep(2000);
					handler.sendEmptyMessage(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Finds the views and sets this activity as their click listener; the send, add-picture,
	 * record and voice-toggle views are looked up inside the bottom input bar, and the face,
	 * picture and article buttons inside the "add" panel.
	 */
	public void initUI() {
		title = (TextView) findViewById(R.id.title_private_doctor);
		listView = (PullToRefreshListView) findViewById(R.id.chat_view);
		linearlayout_private_doctor_service=(LinearLayout)findViewById(R.id.linearlayout_private_doctor_service);
		et_sendmessageEdit=(EditText)linearlayout_private_doctor_service.findViewById(R.id.et_sendmessage);
		chat_pic=(ImageView)linearlayout_private_doctor_service.findViewById(R.id.iv_add);
		btn_voice=(RecordButton)linearlayout_private_doctor_service.findViewById(R.id.btn_voice);
		linearlayout_private_doctor_service.findViewById(R.id.btn_send).setOnClickListener(this);
		chat_voice=(ImageView)linearlayout_private_doctor_service.findViewById(R.id.chat_voice);
		/** 语音、文字切换控件*/
		chat_voice.setOnClickListener(this);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		error_message_private=(RelativeLayout)findViewById(R.id.error_message_private);
		
		findViewById(R.id.private_back).setOnClickListener(this);
		
		findViewById(R.id.privae_function).setOnClickListener(this);
		
		title.setSelected(true);
		chat_pic.setOnClickListener(this);
		
		findViewById(R.id.add).findViewById(R.id.btn_face).setOnClickListener(this);
		findViewById(R.id.add).findViewById(R.id.chat_pic).setOnClickListener(this);
		findViewById(R.id.add).findViewById(R.id.chat_art).setOnClickListener(this);
	}
	
	@SuppressLint("NewApi") 
	private void initData() {
		// Clears the unread mark for this user unless the caller passed "0".
		if(!"0".equals(updateRedPoint)){
			LandaviaApi.deleteRedPoint(SubUserID,0,this);//删除红点
		}
		// A missing or empty name shows "--"; onComplete later replaces the title when the user's
		// details arrive.
		if (name!=null && !name.isEmpty()) {
			title.setText(name+" 医生服务");
		} else {
			title.setText("-- 医生服务");
		}
		
		// 判断启动此Activity来源
		if (this.getIntent().getStringExtra("receiver") != null
				&& this.getIntent().getStringExtra("receiver").length() > 0) {
			isMyReceiver = true;
			LandaviaApi.getUserByCid("", SubUserID, GETUSERINFOFLAG, this);
		}
		url = this.getIntent().getStringExtra("url");
		// An "url" extra is downloaded as the head shown on replies.
		if(url != null && url.length() > 0){
			showUserReplyImg(url);
		}
		// Passing this as the completion listener routes the end of every playback to
		// onAuidoPlayComplete.
		recordManager = RecordManager.getRecordManager(this,this);
		uAdapter = new MyAdapter(this);
		icon=new Icon(this);
		icon.setListener(this);
		// The adapter starts empty and is filled only by its own network callbacks.
		listView.setAdapter(uAdapter);
		listView.aotoRefresh();
		listView.setOnLastItemVisibleListener(this);
		listView.setOnRefreshListener(this);
		//拍摄的本地录音保存路径
		viocePath=Environment.getExternalStorageDirectory().getAbsolutePath();
		viocePath+="/landavia.amr";
		btn_voice.setSavePath(viocePath);
		// When recording ends, the record button is hidden and voice mode is kept, then the file
		// is uploaded under SENDSUGGEST; onComplete shows the record button again because
		// VOICE_OR_WORDS is false.
		btn_voice.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
			@Override
			public void onFinishedRecord(String audioPath) {
				btn_voice.setVisibility(View.GONE);
				VOICE_OR_WORDS=false;
				chat_voice.setImageDrawable(getResources().getDrawable(R.drawable.chat_voice));
				LandaviaApi.addSuggest("", null, audioPath, SubUserID, "", SENDSUGGEST, PrivateDoctorServiceActivity.this);
			}
		});
	}

	/**
	 * Downloads the image at url and decodes it into userHead; rows already on screen show it on
	 * their next bind, for example after the next poll's notifyDataSetChanged.
	 */
	public void showUserReplyImg(String url) {
		NetworkHttp.getFileFromNetwork(getApplicationContext(),1,1,url,true, new FileLoaderListener() {
			@Override
			public void onFileLoadComplete(int id, String filePath) {
				File file = new File(filePath);
				if(file.exists() && filePath != null){
					userHead = BitmapFactory.decodeFile(filePath); 
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.private_back:
			// A screen started from a push has no main screen beneath it, so it opens MainActivity
			// before finishing.
			if (isMyReceiver) {
				LandaviaApplication.getInstance().startActivity(this, new Intent(this, MainActivity.class));
				finish();
			} else {
				/** 返回的主界面是否刷新*/
				// There is no home list when a push opened the user screen after the app was closed.
				if (DoctorMainFragment.doctorMainFragment != null) {
					// Tells the home list whether to refresh: with no red point to clear there is
					// nothing to update. Unlike the back key, this path also sets isupdata false,
					// which stops the polling thread.
					if("0".equals(updateRedPoint)){
						DoctorMainFragment.doctorMainFragment.isChangeFlag = false;
					}else{
						DoctorMainFragment.doctorMainFragment.isChangeFlag = true;
					}
				}
				isupdata=false;
				LandaviaApplication.getInstance().finishActivity(this);
			}
			break;
		//私人跟踪方案
		case R.id.privae_function:
			// Opens the tracking screen for this user with the id as "cid" and the current name.
			Intent showUserInfoActivity=new Intent(this, ShowAllBloodSugarActivity.class);
			showUserInfoActivity.putExtra("cid", SubUserID);
			showUserInfoActivity.putExtra("name", name);
			LandaviaApplication.getInstance().startActivity(this, showUserInfoActivity);
			break;
		//添加图片
		case R.id.iv_add:
			/** 第二层帧布局隐藏时显示出来*/
			if (findViewById(R.id.buttom).getVisibility() == View.GONE) {				
				findViewById(R.id.buttom).setVisibility(View.VISIBLE);
				findViewById(R.id.add).setVisibility(View.VISIBLE);
				hideInputMethod(v);
			} 
			/** 第二层帧布局显示时隐藏*/
			else{
				((FaceRelativeLayout) findViewById(R.id.faceRelativeLayout)).hideFaceView();
				findViewById(R.id.buttom).setVisibility(View.GONE);
			}
			break;
		//语音、文字切换
		case R.id.chat_voice:
			// VOICE_OR_WORDS true means text mode; the icon always shows the mode that a tap will
			// switch to, and the face button is shown only with the text field.
			if (VOICE_OR_WORDS) {
				/** 语音点击*/
				chat_voice.setImageDrawable(getResources().getDrawable(R.drawable.chat_words));
				btn_voice.setVisibility(View.VISIBLE);
				et_sendmessageEdit.setVisibility(View.GONE);
				findViewById(R.id.btn_face).setVisibility(View.GONE);
				VOICE_OR_WORDS =false;
			} else {
				/** 发送文字*/
				chat_voice.setImageDrawable(getResources().getDrawable(R.drawable.chat_voice));
				btn_voice.setVisibility(View.GONE);
				et_sendmessageEdit.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_face).setVisibility(View.VISIBLE);
				VOICE_OR_WORDS =true;
			}
			closeInputMethodAndExpress(v);
			break;
		//发送类容
		case R.id.btn_send:
			String contString = et_sendmessageEdit.getText().toString();
			// Only a non-empty text is sent; an empty field shows a toast instead.
			if (et_sendmessageEdit.getText().toString()!=null &&
					et_sendmessageEdit.getText().toString().length()>0) {
				/** 有表情时转换回服务器接收的格式*/
				if(isSendExpression){
					FaceConversionUtil faceConversionUtil = FaceConversionUtil.getInstace();
					SpannableString spannableString = faceConversionUtil.getExpressionString(this,contString);
					contString = spannableString.toString();
				}
				/** 后台操作，并更新UI*/
				LandaviaApi.addSuggest(contString, null, null, SubUserID, "", SENDSUGGESTBYEX, PrivateDoctorServiceActivity.this);
				// The field is cleared right away, before the server answers, so a failed send
				// does not restore the text.
				et_sendmessageEdit.setText("");
				closeInputMethodAndExpress(v);
			}else {
				Toast.makeText(PrivateDoctorServiceActivity.this, "信息不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_face:
			// Hides the add panel so that the face view takes its place in the bottom panel.
			findViewById(R.id.add).setVisibility(View.GONE);
			((FaceRelativeLayout) findViewById(R.id.faceRelativeLayout)).showFaceView();
			break;
		//调用本地图库
		case R.id.chat_pic:
			// The chosen picture comes back through onActivityResult to icon.result, which then
			// calls updateBitmap with the file.
			icon.openLocalImage();// 图库
			closeInputMethodAndExpress(v);
			break;
		case R.id.chat_art:
			closeInputMethodAndExpress(v);
			Intent send_art = new Intent(this,SendArticle.class);
			startActivityForResult(send_art, SENDART);// 文章编辑器
			break;
		}
	}
	
	/**
	 * Hides the bottom panel and face view, then the keyboard; when the input method is not active
	 * it toggles the keyboard instead of hiding it. hideInputMethod does the same without touching
	 * the panels.
	 */
	public void closeInputMethodAndExpress(View v){
		findViewById(R.id.buttom).setVisibility(View.GONE);
		((FaceRelativeLayout) findViewById(R.id.faceRelativeLayout)).hideFaceView();
		//打开键盘
		if (!inputManager.isActive()) {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}// 关闭键盘
		else {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/** 切换到竖屏且初始化完成时关闭界面*/
	@Override
	public void onChangeDone(GravitySensorStatus fullStatus) {
		// In landscape the trend chart opens with all of this screen's extras, with SubUserID and
		// name written over them so the current values win.
		if (fullStatus.equals(GravitySensorStatus.PORTRAIT) && isInitComplete) {
			finish();
		} else if (fullStatus.equals(GravitySensorStatus.LANDSCAPE)) {
			// 横屏时打开趋势图
			Intent chart = new Intent(this, FullScreenActivity.class);
			chart.putExtras(getIntent());
			chart.putExtra("SubUserID", SubUserID);
			chart.putExtra("name", name);
			startActivity(chart);
		}
	}


	/** 隐藏键盘*/
	public void hideInputMethod(View v) {
		if (!inputManager.isActive()) {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	/** 上拉更多的时候*/
	@Override
	public void onLastItemVisible() {
	}

	/** 下拉刷新时*/
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling down loads older messages: updateMore asks for ten items starting at the current
		// list size, so with 23 loaded it asks from offset 23. The spinner is closed after 500 ms
		// whether or not the answer has arrived.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.noticeRefreshComplete();
			}
		}, 500);
		uAdapter.updateMore();
	}

	@Override
	public void onError(int id, int code, String msg) {
	}

	@Override
	public void onDao(int id, JSONObject data) {
		if (id == SENDSUGGEST) {
			uploadContent = JsonToModel.parseDoctorUploadContent(data);
		}
		if(id == SENDSUGGESTBYEX){
			try {
				// The response is copied into a new JSONObject and only its status code is
				// checked.
				if("0".equals(new JSONObject(data.toString()).getJSONObject("status").optString("code"))){
					isSend = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(id == GETUSERINFOFLAG){
			// A response with no matching user leaves userInfo as it was.
			if(JsonToModel.getUserByCid(data) !=  null){
				userInfo =JsonToModel.getUserByCid(data);
			}
		}

	}

	@Override
	public void onComplete(int id) {
		// Runs after both voice and picture uploads, since both use SENDSUGGEST.
		if (id == SENDSUGGEST) {
			if (uploadContent) {
				Toast.makeText(getApplicationContext(), "发表成功", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_LONG).show();
			}
			// updateBitmap also uses SENDSUGGEST, so this file delete runs after image uploads too.
			// The voice look comes back only in voice mode: a picture sent while typing keeps the
			// text field.
			File vioceFile = new File(viocePath);
			vioceFile.delete();
			if (!VOICE_OR_WORDS) {
				btn_voice.setVisibility(View.VISIBLE);
				chat_voice.setImageDrawable(getResources().getDrawable(R.drawable.chat_words));
			}
			// Polls at once so the message just sent shows without waiting for the two-second
			// thread.
			handler.sendEmptyMessage(10);
		}
		if(id == SENDSUGGESTBYEX){
			handler.sendEmptyMessage(10);
		}
		
		if(id == GETUSERINFOFLAG && userInfo != null){
			// userInfo is filled by onDao for the same id before this runs; it stays null when no
			// user matches.
			name=userInfo.getReal_name();
			title.setText(name+" 私人医生服务");
			showUserReplyImg(userInfo.getPortrait());
			// Opens the tracking screen only after the real name is known, so it gets that name
			// instead of the launch value.
			if(startMearsure){
				findViewById(R.id.privae_function).performClick();
			}
		}

	}
	/** 处理文章选择和本地图片选择的返回结果*/
	@Override

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. An article result is sent with its "artUrl" as the
		// content and its "aid" as the extra argument.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SENDART:
				LandaviaApi.addSuggest(data.getStringExtra("artUrl"),null, null, SubUserID, data.getStringExtra("aid"), SENDSUGGESTBYEX, this);
				break;
			// These request codes are passed unchanged to icon.result, which decodes the picture
			// and calls updateBitmap.
			case 65280:
			case 65281:
			case 65282:
				icon.result(requestCode, data);
				break;
			}
		}
	}

	/**
	 * 上传用户选择或拍照的本地图片
	 * 
	 * @param filePath
	 *            图片路径
	 */

	@Override
	public void updateBitmap(Bitmap bitmap, String filePath) {
		// Uploads the picture file under SENDSUGGEST and polls at once; onComplete polls again
		// once the upload has answered.
		LandaviaApi.addSuggest("", filePath, null, SubUserID,"",SENDSUGGEST,PrivateDoctorServiceActivity.this);
		handler.sendEmptyMessage(10);
	}

	/**
	 * 播放语音结束时关闭动画
	 */
	@Override
	public void onAuidoPlayComplete() {
		// Clears both playing flags on every message, then resets the icon that was last tapped;
		// when no icon has been tapped yet iv is null and the catch shows the error toast.
		for (Suggest suggest : uAdapter.list) {
			suggest.setPlaying(false);
			suggest.setReplyPlaying(false);
		}
		try {
			iv.setImageResource(R.drawable.stop);
		} catch (Exception e) {
			Toast.makeText(this, "程序出错", Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Handler created with the activity, so its messages run on the main thread. 123 and 456 show
	 * and hide the empty-list page, 789 reloads the whole list, and 10 polls only while isupdata
	 * is true.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 123:
				error_message_private.setVisibility(View.VISIBLE);
				break;
			case 456:
				error_message_private.setVisibility(View.GONE);
				break;
			case 789:
				uAdapter.update();
				break;
			case 10:
				if (isupdata) {
					uAdapter.getNewMessage();
				}
				break;
			}
		}
	};
	
	/** 列表项控件缓存*/
	public class ViewHolder {
		public TextView time;
		public TextView cotent;
		public ImageView pic;
		public ImageView dotoct_voice;
		public ImageView mine_img;
		private LinearLayout showAllUserView;
		private Bitmap bitmap;
	}

	/**
	 * The list keeps the newest message at index 0: polls insert there and updateMore appends
	 * older pages. getItem and getView read it in reverse so the newest row is drawn at the
	 * bottom; with five items, position 0 shows index 4.
	 */
	class MyAdapter extends BaseAdapter implements NetworkListener,AudioLoaderListener,OnClickListener  {
		private static final int NETWORK_GET_SUGGEST_LIST = 291;
		protected static final int GETVOICE = 0;
		private Context mContext;
		private List<Suggest> list = new ArrayList<Suggest>();
		/**
		 * Maps a cached file path to whether its download has finished: false while it is loading,
		 * true once the file exists. Any path that is already present is not downloaded again.
		 */
		private HashMap<String,Boolean> imagePaths = new HashMap<String,Boolean>();
		private HashMap<String,String> itemImagePaths = new HashMap<String,String>();
		private LayoutInflater mInflater;
		Bitmap bmp = null;
		/**
		 * Placeholder picture; bitmapDrawable holds its bitmap for reply pictures still loading.
		 */
		Drawable drawable;
		BitmapDrawable bitmapDrawable;
		/**
		 * Holder of the row most recently bound in getView; setHisBitmap writes into it.
		 */
		ViewHolder holder = null;
		public MyAdapter(Context context) {
			mContext= context;
			mInflater = LayoutInflater.from(mContext);
			drawable = mContext.getResources().getDrawable(R.drawable.chat_pic);
			bitmapDrawable = (BitmapDrawable) drawable;
		}

		// 更新最新状态
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			if (!list.isEmpty()) {
				list.clear();
			}
			notifyDataSetChanged();
			LandaviaApi.getDoctorSuggestList(0, 10, SubUserID, NETWORK_GET_SUGGEST_LIST, this);
		}

		/**
		 * The one-second sleep runs on the calling thread, the handler's, before the one-item
		 * request for the newest message.
		 */
		public void getNewMessage() {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LandaviaApi.getDoctorSuggestList(0, 1, SubUserID, GETNEWMESSAGE, this);
		}

		public void updateMore() {
			LandaviaApi.getDoctorSuggestList(list.size(), 10, SubUserID, NETWORK_GET_SUGGEST_LIST, this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Reverses the index like getView, so position 0 returns the last, oldest loaded
			// message.
			return list == null ? null : list.get(list.size()-1-position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.advice_item,
						parent, false);

				holder = new ViewHolder();
				holder.cotent = (TextView) convertView.findViewById(R.id.dotoct_words);
				holder.time = (TextView) convertView.findViewById(R.id.data);
				holder.pic = (ImageView) convertView.findViewById(R.id.dotoct_pic);
				holder.mine_img = (ImageView) convertView.findViewById(R.id.doctor_avatar);
				holder.dotoct_voice = (ImageView) convertView.findViewById(R.id.dotoct_voice);
				holder.showAllUserView = (LinearLayout) convertView.findViewById(R.id.show_user_views);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// The doctor's own round avatar; any failure, such as a missing bitmap, is ignored
				// and leaves the image as it was.
				holder.mine_img.setImageBitmap( BitmapUtils.toRoundCorner(User.getInstance().getUserInfoModel().getBt() , 1000));
			} catch (Exception e) {
			}

			// The tag holds the list index, which MyAdapter.onClick reads to find the message
			// whose voice to play.
			holder.dotoct_voice.setTag(list.size()-1-position);
			final Suggest model = list.get(list.size()-1-position);
			// The model keeps its list index so that onClick can check the tag against it before
			// playing.
			model.setId(list.size()-1-position);
			// myFlag ends up holding the list index of whichever row was bound last.
			myFlag = list.size()-1-position;
			holder.time.setText(UtilsMethod.TimeStamp2Date(model.getCreate_time()));

			String msgType = model.getType();
			if("0".equals(msgType) || "3".equals(msgType)){//文字
				holder.cotent.setVisibility(View.VISIBLE );
				holder.pic.setVisibility(View.GONE);
				holder.dotoct_voice.setVisibility(View.GONE);
				//转换为表情
				if(model.getContent().indexOf("[") != -1 && model.getContent().indexOf("]") != -1){
					FaceConversionUtil faceConversionUtil = FaceConversionUtil.getInstace();
					SpannableString spannableString = faceConversionUtil.getExpressionString(PrivateDoctorServiceActivity.this, model.getContent().trim());
					holder.cotent.setText(spannableString);
				}else{
					holder.cotent.setText(model.getContent().trim());
				}
				if("3".equals(msgType)){
					// Link messages open their content as a page in ArtWWW.
					holder.cotent.setTextColor(getResources().getColor(R.color.linktextcolor));
					holder.cotent.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PrivateDoctorServiceActivity.this,ArtWWW.class);
							intent.putExtra("url", model.getContent());
							startActivity(intent);
						}
					});
				} else {
					// The colour and the tap are reset explicitly because recycled rows may have
					// shown a link before.
					holder.cotent.setTextColor(getResources().getColor(R.color.black));
					holder.cotent.setOnClickListener(null);
					convertView.setClickable(false);
				}
			} else if ("1".equals(msgType)) {//图片
				holder.pic.setVisibility(View.VISIBLE);
				holder.dotoct_voice.setVisibility(View.GONE);
				holder.cotent.setVisibility(View.GONE);
				//正在下载
				if(model.getBt() == null){
					NetworkHttp.getBitmapFromNetwork(position,LandaviaApplication.getInstance().saveSmallImg(),model.getUrl(),
							new ImageLoaderListener() {
								@Override
								public void onImageLoadComplete(int id,
										Bitmap imageBitmap, String imageUrl) {
										model.setBt(imageBitmap);
										notifyDataSetChanged();
								}
							});
					//显示图片背景
					holder.pic.setImageResource(R.drawable.pic);
				} else{
					holder.pic.setImageBitmap( BitmapUtils.toRoundCorner(model.getBt(), 5));
					
				}
				//点击查看大图
				holder.pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PrivateDoctorServiceActivity.this,ShowBigImageActivity.class);
						intent.putExtra("url", model.getBigImageUrl());
						Bundle bundle = new Bundle(); 
						bundle.putParcelable("btmap", model.getBt());                    
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			} else if ("2".equals(msgType)) {//语音
				holder.dotoct_voice.setVisibility(View.VISIBLE);
				holder.cotent.setVisibility(View.GONE);
				holder.cotent.setClickable(false);
				holder.pic.setVisibility(View.GONE);
				//点击播放语音
				holder.dotoct_voice.setOnClickListener(this);
			}
			
			List<Reply> replies = new ArrayList<Reply>();
			replies = model.getReList();
			// Reply views are rebuilt from scratch on every bind; removeAllViews clears the ones a
			// recycled row still holds.
			if(replies.size()>0){
				holder.showAllUserView.setVisibility(View.VISIBLE);
				holder.showAllUserView.removeAllViews();
				// Each reply gets a row with a 90 by 90 head with id 456 and, to the right of it,
				// a column with the time and a bubble holding text, two picture slots and a voice
				// icon.
				for (int j = 0; j < model.getReList().size(); j++) {					
					//生成总的view
					LinearLayout zongView = new LinearLayout(PrivateDoctorServiceActivity.this);
					LayoutParams zongParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					zongView.setOrientation(LinearLayout.VERTICAL);
					zongParams.setMargins(0, 10, 0, 10);
					zongView.setLayoutParams(zongParams);
					//单个回复的View
					RelativeLayout daView = new RelativeLayout(PrivateDoctorServiceActivity.this);
					//用户头像
					ImageView headImg = new ImageView(PrivateDoctorServiceActivity.this);
					headImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_def));
					headImg.setScaleType(ScaleType.FIT_XY);
					headImg.setId(456);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(90,90);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,888);  
		            params.addRule(RelativeLayout.ALIGN_TOP,888);  
		            params.addRule(RelativeLayout.CENTER_HORIZONTAL,888);  
		            params.addRule(RelativeLayout.CENTER_VERTICAL,888);  
					daView.addView(headImg,params);
					
					//时间和内容
					LinearLayout liView = new LinearLayout(PrivateDoctorServiceActivity.this);
					liView.setOrientation(LinearLayout.VERTICAL);
					LayoutParams liParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					liParam.setMargins(10,0,0,0);
					liView.setLayoutParams(liParam);
		            
					//用户评论的时间
					TextView timeText = new TextView(PrivateDoctorServiceActivity.this);
					LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					timeParams.setMargins(25, 0, 0, 8);
					timeText.setLayoutParams(timeParams);
					timeText.setPadding(15, 0, 15, 0);
					// This text is always replaced by the reply's time further down.
					timeText.setText("2012-1-1 12:12");
					timeText.setTextSize(12);
					timeText.setBackgroundResource(R.color.register_audit_color_gray);
					timeText.setTextColor(getResources().getColor(R.color.font_text_color_private_dongtai));
					timeText.setGravity(Gravity.CENTER);
					
					//回复内容的容器
					LinearLayout contentView = new LinearLayout(PrivateDoctorServiceActivity.this);
					contentView.setId(888);
					LayoutParams contentViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					contentView.setLayoutParams(contentViewParams);
					contentView.setOrientation(LinearLayout.HORIZONTAL);
					contentView.setBackgroundDrawable(getResources().getDrawable(R.drawable.chatfrom_bg_normal));
					
					//1.内容
					TextView contentText = new TextView(PrivateDoctorServiceActivity.this);
					LayoutParams contentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					contentText.setLayoutParams(contentParams);
					
					// Replaced by the reply content further down, or hidden when the content is
					// empty.
					contentText.setText("reply");
					contentText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
					contentText.setPadding(5, 0, 0, 0);
					contentText.setTextColor(Color.BLACK);
					contentText.setVisibility(View.VISIBLE);
					
					//2.图片1
					ImageView contentImg1 = new ImageView(PrivateDoctorServiceActivity.this);
					LayoutParams contentImg1Params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					contentImg1Params.width = 100;
					contentImg1Params.height = 100;
					contentImg1.setLayoutParams(contentImg1Params);
					contentImg1.setPadding(0, 0, 5, 0);
					contentImg1.setVisibility(View.GONE);
					
					//3.图片2
					ImageView contentImg2 = new ImageView(PrivateDoctorServiceActivity.this);
					LayoutParams contentImg2Params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					contentImg2Params.width = 100;
					contentImg2Params.height = 100;
					contentImg2.setLayoutParams(contentImg2Params);
					contentImg2.setVisibility(View.GONE);
					
					//4.语音
					ImageView contentImg3 = new ImageView(PrivateDoctorServiceActivity.this);
					LayoutParams contentImg3Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					contentImg3.setLayoutParams(contentImg3Params);
					// The tag is "messageIndex,replyIndex": with five messages, position 1 and
					// reply 2 it is "3,2", which onClick splits back into indexes.
					contentImg3.setId(REPLY_VOICE_BY_USER);
					contentImg3.setPadding(10, 10, 10, 10);
					contentImg3.setVisibility(View.GONE);
					contentImg3.setOnClickListener(this);
					contentImg3.setTag(list.size()-1-position+","+j);
					
					//加入各个内容
					contentView.addView(contentText);
					contentView.addView(contentImg1);
					contentView.addView(contentImg2);
					contentView.addView(contentImg3);
					
					//时间 + 内容
					liView.addView(timeText);
					liView.addView(contentView);
					
					RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				    ll.addRule(RelativeLayout.CENTER_HORIZONTAL,0); 
				    ll.addRule(RelativeLayout.BELOW,0);
				    ll.addRule(RelativeLayout.RIGHT_OF,456);
				    ll.addRule(RelativeLayout.CENTER_VERTICAL);
				    daView.addView(liView,ll);
				
				    zongView.addView(daView);
				    holder.showAllUserView.addView(zongView);
				    
					Reply rr = model.getReList().get(j);
					// Empty reply content hides the text so only pictures or voice show.
					if(!rr.getContent().equals("")){
						contentText.setVisibility(View.VISIBLE);
						if(rr.getContent().indexOf("[") != -1 && rr.getContent().indexOf("]") != -1){
							FaceConversionUtil faceConversionUtil = FaceConversionUtil.getInstace();
							SpannableString spannableString = faceConversionUtil.getExpressionString(PrivateDoctorServiceActivity.this, rr.getContent().trim());
							contentText.setText(spannableString);
						}else{
							contentText.setText(rr.getContent().trim());
						}
					}else{
						contentText.setVisibility(View.GONE);
					}
					timeText.setText(UtilsMethod.TimeStamp2Date(rr.getAdd_time()));
					// Each reply shows userHead when it has loaded and the default user icon
					// otherwise.
					if(userHead != null){
						headImg.setImageBitmap( BitmapUtils.toRoundCorner(userHead , 1000));
					}else{
						headImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_def));
					}
					
					//图片显示
					List<MyImages> imglist = rr.getImages();
					// Only the first two pictures are shown: the first call shows slot one and
					// hides slot two, the second shows both; a third picture and later ones are
					// skipped.
					if(imglist.size() > 0){
						for (int i = 0; i < imglist.size(); i++) {
							if(i==0){
								final MyImages img = imglist.get(i);
								contentImg1.setVisibility(View.VISIBLE);
								contentImg2.setVisibility(View.GONE);
								setHisBitmap(position,contentImg1,contentImg2,1,img);
							}
							if(i==1){
								final MyImages img = imglist.get(i);
								contentImg1.setVisibility(View.VISIBLE);
								contentImg2.setVisibility(View.VISIBLE);
								setHisBitmap(position,contentImg1,contentImg2,2,img);
							}
						}
					}else{
						contentImg1.setVisibility(View.GONE);
						contentImg2.setVisibility(View.GONE);
					}
					// The voice icon shows only when the duration is present and not "0" or empty;
					// replyPathVoice is updated only for ".amr" voice paths.
					if(rr.getDuration()!=null&&!rr.getDuration().equals("0")&&!rr.getDuration().equals("")){
						if(rr.getVoice().indexOf(".amr") != -1){
							replyPathVoice = rr.getVoice();
							replyFlag = j;
						}
						contentImg3.setVisibility(View.VISIBLE);
						contentImg3.setImageDrawable(getResources().getDrawable(R.drawable.stop));
					}
				}
			}else{
				holder.showAllUserView.setVisibility(View.GONE);
			}
			return convertView;
		}
		/**
		 * Looks up a reply picture by the last segment of its small url in the file cache. An
		 * unknown path is marked loading, downloaded, and shown as the placeholder; when the file
		 * arrives it is marked done and the list is redrawn. A finished file is decoded and gets a
		 * click that opens the big picture; one still loading keeps the placeholder and no click.
		 */
		private void setHisBitmap(final int id,final ImageView contentImg1, final ImageView contentImg2,final int num, final MyImages img) {
			OnClickListener onClick = new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PrivateDoctorServiceActivity.this,ShowBigImageActivity.class);
					intent.putExtra("url", img.getM());
					Bundle bundle = new Bundle(); 
					bundle.putString("sImg", img.getS());
		            bundle.putParcelable("btmap", holder.bitmap);               
					intent.putExtras(bundle);
					startActivity(intent);
				}
			};
			String fileName = img.getS().substring(img.getS().lastIndexOf("/")+1);
			String imgPath = FileFromUrl.getFileMD5Cachepath(mContext,fileName,1);
			// 网络上获取图片保存在本地后在赋值，防止重复分配内存
			if (!FileFromUrl.isInFilePaths(imgPath,imagePaths)) {
				imagePaths.put(String.valueOf(imgPath), false);
				NetworkHttp.getFileFromNetwork(mContext, id, 1, img.getS(), false, new FileLoaderListener() {
					@Override
					public void onFileLoadComplete(int id, String filePath) {
						File file = new File(filePath);
						if(file.exists()){
							if (imagePaths != null) {
								imagePaths.put(String.valueOf(filePath), true);
							}
							notifyDataSetChanged();
						}
					}
				});
				holder.bitmap = bitmapDrawable.getBitmap();
			} else {
				if (imagePaths.get(imgPath)) {// 缓存中读取
					holder.bitmap = BitmapFactory.decodeFile(imgPath);
					if(num == 1) contentImg1.setOnClickListener(onClick);
					else if(num==2) contentImg2.setOnClickListener(onClick);
				}else{
					holder.bitmap = bitmapDrawable.getBitmap();
				}
			}
			// Slot one hides slot two, so for two pictures the second call must come after the
			// first to show slot two again.
			if(num == 1){
				contentImg1.setImageBitmap(holder.bitmap);
				contentImg2.setVisibility(View.GONE);
			}else if(num==2){
				contentImg2.setImageBitmap(holder.bitmap);
			}
		}

		@Override
		public void onClick(View v) {
			// Reply voice: reads both indexes from the tag and toggles that message's
			// reply-playing flag, first resetting the icon that was last tapped if any message is
			// still playing a reply. Playback starts when the download reaches
			// onAuidoLoadComplete; any bad tag or index is ignored by the catch.
			switch (v.getId()) {
			case REPLY_VOICE_BY_USER:
				Reply r;
				try {
					String tag = (String) v.getTag();
					String[] dataTag = tag.split(",");
					int sid = Integer.parseInt(dataTag[0]);
					int did = Integer.parseInt(dataTag[1]);
					r = list.get(sid).getReList().get(did);
					for (Suggest model : list) {
						if(model.isReplyPlaying()){
							iv.setImageResource(R.drawable.stop);
						}
					}
					iv = (ImageView)v;
					if(!list.get(sid).isReplyPlaying()){
						replyFlag = did;
						replyPathVoice = r.getVoice();//以播放的语音路径
						iv.setImageResource(R.drawable.start);
						String fileName = replyPathVoice.substring(replyPathVoice.lastIndexOf("/") + 1);
						NetworkHttp.getAudioFromNetwork(PrivateDoctorServiceActivity.this,replyFlag,replyPathVoice,fileName,this);
						/** 诊断数据地址是否正确*/
						System.out.println(replyPathVoice + "replyPathVoice");
						list.get(sid).setReplyPlaying(true);
					}else{
						recordManager.stopPlay();
						iv.setImageResource(R.drawable.stop);
						list.get(sid).setReplyPlaying(false);
					}
				} catch (Exception e) {
				}
				break;
			// Message voice: same pattern with the playing flag, checked against the id set in
			// getView.
			case R.id.dotoct_voice:
				//记得动画未关闭的恢复；
				for (Suggest model : list) {
					if(model.isPlaying()){
						iv.setImageResource(R.drawable.stop);
					}
				}
				int selectPosition=(Integer)v.getTag();
				iv = (ImageView)v;
				Suggest suggest=list.get(selectPosition);
				if(suggest.getId()==selectPosition){
					if(list.get(selectPosition).isPlaying()){
						recordManager.stopPlay();
						iv.setImageResource(R.drawable.stop);
						list.get(selectPosition).setPlaying(false);
					}else{
						iv.setImageResource(R.drawable.start);
						String fileName = suggest.getUrl().substring(suggest.getUrl().lastIndexOf("/")+1);
						NetworkHttp.getAudioFromNetwork(PrivateDoctorServiceActivity.this,selectPosition,suggest.getUrl(),fileName,this);
						list.get(selectPosition).setPlaying(true);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(int id, int code, String msg) {
		}

		@Override
		public void onDao(int id, JSONObject data) {
			// Read for both request ids before either branch; a totalCount of zero or less shows
			// the empty page for a page load and leaves the list unchanged for a poll.
			int mCount = Integer.parseInt(data.optJSONObject("data").optString("totalCount"));
			// 网络动态数据发生变化
			if (id == NETWORK_GET_SUGGEST_LIST) {// 获取建议列表
				if (JsonToModel.getDoctorSuggestList(data) != null) {
					if(mCount>0){
						list.addAll(JsonToModel.getDoctorSuggestList(data));
						/** 刷新页面更换状态标记*/
						id = list.size();
						handler.sendEmptyMessage(456);  // 隐藏默认页面；
					}else{
						handler.sendEmptyMessage(123);	// 显示默认页面；
					}
				} else {
					handler.sendEmptyMessage(123);// 显示默认页面；
				}
			}
			// A newest item not in the list is inserted at index 0 and the loop stops; one already
			// present only has its missing replies appended to list.get(0). Both contains checks
			// depend on the models' equals.
			if (id == GETNEWMESSAGE)// 获取服务器最新一条数据	
				if (JsonToModel.getDoctorSuggestList(data) != null) {
					if(mCount>0){
						List<Suggest> doctorSuggestList = JsonToModel.getDoctorSuggestList(data);
						System.out.println("new--doctorSuggestList--->" + doctorSuggestList);
						for (Suggest model :doctorSuggestList ) {
							List<Reply> reply=model.getReList();
							if(!list.contains(model)){
								list.add(0,model);
								System.out.println("new--doctorSuggestList--->" + doctorSuggestList);
								break;
							}else{
								for(Reply r : reply){
								List<Reply> reList = list.get(0).getReList();	
									if(!reList.contains(r)){									
									    list.get(0).getReList().add(r);
								   }
								}
								
							}
						}
						// 刷新最后一条数据
						handler.sendEmptyMessage(456);  // 隐藏默认页面；
						if (MainActivity.mainactivity != null) {
							MainActivity.mainactivity.isRefresh = false;
						}
					}
				}
		}

		@Override
		public void onComplete(int id) {
			// Every response redraws the list, whichever request it answers.
			notifyDataSetChanged();
			if (id == GETNEWMESSAGE) // 获取服务器最新一条数据	
			notifyDataSetChanged();
			if(id == NETWORK_GET_SUGGEST_LIST) 	
			notifyDataSetChanged();
			
		}

		@Override
		public void onAuidoLoadComplete(int id, String audioFilePath) {
			recordManager.startPlay(audioFilePath);
		}
	}

	/**
	 * 返回键监听
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open face view is closed first and consumes the back key.
			if(((FaceRelativeLayout) findViewById(R.id.faceRelativeLayout)).hideFaceView()){
				return true;
			}
			// Same as the back button except that isupdata stays true; the event is then passed on
			// to super.onKeyDown.
			if (isMyReceiver) {
				LandaviaApplication.getInstance().startActivity(this, new Intent(this, MainActivity.class));
				finish();
			} else {
				/** 返回的主界面是否刷新*/
				// There is no home list when a push opened the user screen after the app was closed.
				if (DoctorMainFragment.doctorMainFragment != null) {
					if("0".equals(updateRedPoint)){
						DoctorMainFragment.doctorMainFragment.isChangeFlag = false;
					}else{
						DoctorMainFragment.doctorMainFragment.isChangeFlag = true;
					}
				}
				LandaviaApplication.getInstance().finishActivity(this);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
