/*
 * Runs a chat screen for one conversation, either a numbered one chosen by the cid and cid_type
 * extras or a help conversation when cid is empty, listing text, image and voice records in a
 * pull-to-refresh list. MyAdapter holds the records and asks LandaviaApi for pages of five; its
 * onDao merges each reply, prepending older pages and appending polled ones, and its onComplete
 * refreshes the rows. A background thread posts code 294 to the main-thread handler every tick,
 * and the handler calls getNewMessage. Text, picked images and recordings all go out through
 * sendService with request id SENDSUGGEST. The activity's own onComplete then deletes the
 * recording file and polls at once, so the sent record shows up without waiting for the next tick.
 */
package com.landavia.westerndoctorservice.serviceonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshBase.OnRefreshListener;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.AudioLoaderListener;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.audio.AudioCompletionListener;
import com.landavia.westerndoctorservice.audio.RecordButton;
import com.landavia.westerndoctorservice.audio.RecordButton.OnFinishedRecordListener;
import com.landavia.westerndoctorservice.audio.RecordManager;
import com.landavia.westerndoctorservice.client.Icon;
import com.landavia.westerndoctorservice.client.Icon.onLoadLocalImageListener;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.login.WebviewActivity;
import com.landavia.westerndoctorservice.main.ShowBigImageActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.ChatEmoji;
import com.landavia.westerndoctorservice.model.ServiceModel;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.serviceonline.FaceRelativeLayout.OnCorpusSelectedListener;
import com.landavia.westerndoctorservice.swipeView.GravitySensor.GravitySensorStatus;
import com.landavia.westerndoctorservice.swipeView.GravitySensor.onGravitySensorListener;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.util.FaceConversionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens for the toolbar back button, the emoji panel, the gravity sensor, Icon's picked images,
 * audio playback end and its own send requests; list loading reports to MyAdapter instead, so the
 * activity's onDao stays empty.
 */
public class HelpActivity extends SwipeBackActivity implements
		onGravitySensorListener, OnClickListener,
		OnRefreshListener<ListView>, NetworkListener,
		onLoadLocalImageListener, AudioCompletionListener, onBackListener, OnCorpusSelectedListener {
	private ToolBar bar;
	private PullToRefreshListView listView;
	private TextView msgEdit;
	private RelativeLayout chat_pic;
	private Button chat_voice;
	private Button btn_send;
	private RecordButton btn_voice;
	/**
	 * Assigned in onCreate; being static, it refers to the most recently created instance.
	 */
	static HelpActivity instence;

	private boolean isInitComplete = false;
	private InputMethodManager inputManager = null;
	/**
	 * Request code that, on a RESULT_OK result in onActivityResult, reloads the list through
	 * handler code 789.
	 */
	private static final int SENDTEXT = 9;
	/** 发送语音 */
	private RelativeLayout layout_voice;
	/**
	 * True while the text field is shown and false while the record button replaces it;
	 * layout_voice clicks flip it, and a finished recording or hiddenKeyboard1 sets it back to
	 * true.
	 */
	private boolean VOICE_OR_WORDS = true;
	/**
	 * Set by a pull to refresh and cleared in MyAdapter.onComplete; while it is true, the
	 * activity's onComplete does nothing.
	 */
	private boolean isupdatemore = false;

	/**
	 * The literal 05 is octal in Java, which is still the value 5. Every sendService call in this
	 * class passes it as the request id.
	 */
	private static final int SENDSUGGEST = 05;
	private String name;
	private int cids, cid_types;

	private Icon icon;
	private String viocePath;
	private ImageView iv = null;
	private MyAdapter uAdapter;
	private Bitmap userHead = null;
	private Bitmap doctorHead = null;
	private RelativeLayout error_message_private;
	/**
	 * Day last seen by getDate, kept as year-month-day joined by dashes.
	 */
	private String theFirst = null;
	private int suggestNumber = 0;
	/**
	 * Set to true by the polling thread before each poll and read by MyAdapter.onComplete when
	 * choosing the transcript mode.
	 */
	private boolean isGetNew = false;
	private String doctorID, updateRedPoint;
	/**
	 * Loop condition of mthread; onDestroy and the toolbar back button clear it, and the thread
	 * then ends after its current sleep.
	 */
	private boolean upData = true;
	// 每8秒拉取一次新消息
	private Thread mthread = new Thread() {
		@Override
		public void run() {
			while (upData) {
				SystemClock.sleep(1000*8);
				isGetNew = true;
				handler.sendEmptyMessage(294);
			}

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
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
			case 294:
				uAdapter.getNewMessage();
				break;
			}
		}
	};
	private RecordManager recordManager;
	/**
	 * Defaults to an empty string. A non-empty value selects conversation mode; otherwise onCreate
	 * reads doctorID and the help-mode extras.
	 */
	private String cid = "";
	private String cid_type = "";
	/**
	 * platform starts as "1" but is replaced by the intent extra in help mode.
	 */
	private String platform="1",pic="";
	private FaceRelativeLayout face;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instence = this;
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_doctor_advice);

		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 设置媒体音量
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 50, 0);

		// Both branches read the same intent extras, so a re-created activity takes its values
		// from the intent, not from the saved bundle.
		if (savedInstanceState == null) {
			cid=getIntent().getStringExtra("cid");
			if(!TextUtils.isEmpty(this.cid)){
				cid_type=getIntent().getStringExtra("cid_type");
				name=getIntent().getStringExtra("name");
				pic=getIntent().getStringExtra("pic");
				// cid and cid_type must be decimal integer strings here, or parseInt throws and
				// onCreate fails.
				cids = Integer.parseInt(cid);
				cid_types = Integer.parseInt(cid_type);
			}else{
				this.doctorID = getIntent().getStringExtra("doctorID");
				// In help mode the title is fixed and cids and cid_types stay 0, so every list and
				// send request carries 0 for both.
				name="在线帮助";
				this.updateRedPoint = getIntent().getStringExtra("updateRedPoint");
				this.platform = getIntent().getStringExtra("platform");
			}
		} else {
			cid=getIntent().getStringExtra("cid");
			if(!TextUtils.isEmpty(this.cid)){
				cid_type=getIntent().getStringExtra("cid_type");
				name=getIntent().getStringExtra("name");
				pic=getIntent().getStringExtra("pic");
				cids = Integer.parseInt(cid);
				cid_types = Integer.parseInt(cid_type);
			}else{
				this.doctorID = getIntent().getStringExtra("doctorID");
				name="在线帮助";
				this.updateRedPoint = getIntent().getStringExtra("updateRedPoint");
				this.platform = getIntent().getStringExtra("platform");
			}
		}
		// initUI must run first: initData uses listView, msgEdit, btn_voice and chat_voice, which
		// initUI looks up.
		initUI();
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels every pending NetworkHttp request when the screen is no longer visible. The
		// polling thread keeps running, and its next tick issues a new request.
		NetworkHttp.cancelAll();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", name);
		outState.putString("doctorID", this.doctorID);
		outState.putString("updateRedPoint", this.updateRedPoint);
		outState.putString("platform",platform);
		outState.putString("cid",cid);
		outState.putString("cid_type",cid_type);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending polls and visibility changes, so none reach the adapter once the activity
		// is destroyed.
		handler.removeCallbacksAndMessages(null);
		recordManager.stopPlay();
		recordManager.destroy();
		this.upData = false;
	}

	public void initUI() {
		bar = (ToolBar) findViewById(R.id.mhead);
		bar.setBackListener(this);
		// name must already be set, which is why onCreate reads the extras before calling this.
		bar.setTitle(name);
		listView = (PullToRefreshListView) findViewById(R.id.chat_view);
		msgEdit = (TextView) findViewById(R.id.et_sendmessage);
		chat_pic = (RelativeLayout) findViewById(R.id.chat_pic);
		layout_voice = (RelativeLayout) findViewById(R.id.layout_voice);
		chat_voice = (Button) findViewById(R.id.chat_voice);
		this.btn_send = (Button) findViewById(R.id.btn_send);
		this.btn_voice = (RecordButton) findViewById(R.id.btn_voice);
		this.error_message_private = (RelativeLayout) findViewById(R.id.error_message_private);
		this.face = (FaceRelativeLayout) findViewById(R.id.face);
		face.setOnCorpusSelectedListener(this);
		btn_send.setOnClickListener(this);
		msgEdit.setOnClickListener(this);
		this.chat_pic.setOnClickListener(this);
		this.layout_voice.setOnClickListener(this);
	}

	/**
	 * Builds the adapter before the list is refreshed and before polling starts, because handler
	 * code 294 and onRefresh both call uAdapter.
	 */
	private void initData() {
		this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		icon = new Icon(this);
		icon.setListener(this);
		uAdapter = new MyAdapter(this);
		listView.setAdapter(uAdapter);
		this.listView.aotoRefresh();
		listView.setOnRefreshListener(this);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every recording is written to the same file on external storage. onComplete deletes it
		// after a send, so each new recording replaces the last.
		viocePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		viocePath += "/landavia.amr";
		btn_voice.setSavePath(viocePath);
		// After a recording ends, the screen returns to text mode and sends the audio path with
		// empty text and no image.
		btn_voice.setOnFinishedRecordListener(new OnFinishedRecordListener() {
			
			@Override
			public void onFinishedRecord(String audioPath) {
				msgEdit.setVisibility(View.VISIBLE);
				btn_voice.setVisibility(View.GONE);
				VOICE_OR_WORDS = true;
				chat_voice.setBackgroundResource(R.drawable.chat_voice);
				LandaviaApi.sendService(cids, cid_types, "", null,audioPath, SENDSUGGEST,HelpActivity.this);
			}
		});
		recordManager = RecordManager.getRecordManager(this,this);
		// Loads the user's avatar once and rounds it with a radius equal to the larger side; for a
		// 120 by 80 image the radius is 120. getView reads userHead for each row.
		NetworkHttp.getFileFromNetwork(this.getApplicationContext(), 1, 1,
				User.getInstance().getUserInfoModel().getAvatar(), true,
				new FileLoaderListener() {
					@Override
					public void onFileLoadComplete(int id, String filePath) {
						userHead = BitmapUtils.toRoundCorner(
								BitmapFactory.decodeFile(filePath),
								Math.max(BitmapFactory.decodeFile(filePath).getHeight(),
										BitmapFactory
												.decodeFile(filePath).getWidth()));
					}
				});
		// The fixed avatar is fetched only in help mode. In both modes getView also fetches the
		// avatar named by the first held record's cid_img.
		if (TextUtils.isEmpty(cid)) {
			String url = "https://ss2.baidu.com/6ONYsjip0QIZ8tyhnq/it/u=3834501692,2379031917&fm=58";
			NetworkHttp.getFileFromNetwork(this.getApplicationContext(), 1, 1,
					url, true, new FileLoaderListener() {
						@Override
						public void onFileLoadComplete(int id, String filePath) {
							doctorHead = BitmapUtils
									.toRoundCorner(
											BitmapFactory.decodeFile(filePath),
											Math.max(BitmapFactory
													.decodeFile(filePath).getHeight(),
													BitmapFactory
															.decodeFile(filePath)
															.getWidth()));
						}
					});
		}
	
		// Only afterTextChanged acts. Non-empty text shows the send button and hides the voice
		// toggle, and empty text does the reverse, so clearing the field after a send brings the
		// voice toggle back.
		msgEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (HelpActivity.this.msgEdit.getText().toString().length()>0) {
					if (btn_send.getVisibility()==View.GONE) {
						btn_send.setVisibility(View.VISIBLE);
					}
					if (chat_voice.getVisibility()==View.VISIBLE) {
						chat_voice.setVisibility(View.GONE);
					}
				}else {
					if (btn_send.getVisibility()==View.VISIBLE) {
						btn_send.setVisibility(View.GONE);
					}
					if (chat_voice.getVisibility()==View.GONE) {
						chat_voice.setVisibility(View.VISIBLE);
					}
				}
				
			}
		});
		// Started last, once the adapter it polls through exists. A Thread can be started only
		// once, and initData runs once for each activity.
		this.mthread.start();
	}
	/**
	 * Assigned true only on the first switch to voice mode and never set back to false in this
	 * class, so later picker clicks and voice switches toggle the keyboard first.
	 */
	boolean showKeyboard=false;

	private InputMethodManager imm=null;

	/**
	 * Calls the same toggle as hiddenKeyboard, so each call flips the keyboard's current state
	 * instead of forcing it open.
	 */
	private void getKeyboard() {
		this.imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hiddenKeyboard() {
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onClick(View v) {
		// Every click sets always-scroll, so the next change to the data scrolls the list to its
		// bottom.
		listView.getListView().setTranscriptMode(
				ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		switch (v.getId()) {
		case R.id.et_sendmessage:
			
			face.hiddenFace();
			break;
		case R.id.btn_send:
			face.hiddenFace();
			btn_send.setVisibility(View.GONE);
			chat_voice.setVisibility(View.VISIBLE);
			// A send is requested only for non-empty text. The field is cleared right after the
			// request starts, and the text watcher then restores the voice button.
			if (msgEdit.getText().toString() != null
					&& msgEdit.getText().length() > 0) {
	
				LandaviaApi.sendService(cids, cid_types,msgEdit.getText().toString()+"",null,null, SENDSUGGEST,HelpActivity.this);
				msgEdit.setText("");
			}
			break;
		case R.id.chat_pic:
			face.hiddenFace();
			if (showKeyboard) {
				hiddenKeyboard();
			}
			// Icon returns the chosen file through updateBitmap, which sends it as an image.
			icon.openLocalImage();
			break;
		case R.id.layout_voice:
			/** 发送语音 */
			face.hiddenFace();
			// Switching to voice hides the text field and shows the record button; switching back
			// shows the keyboard and focuses the field.
			if (VOICE_OR_WORDS) {
				if (showKeyboard) {
					hiddenKeyboard();
				}
				showKeyboard = true;
				chat_voice.setBackgroundResource(R.drawable.chat_words);
				msgEdit.setVisibility(View.GONE);
				btn_voice.setVisibility(View.VISIBLE);
				VOICE_OR_WORDS = false;
				
			} else {
				getKeyboard();
				chat_voice.setBackgroundResource(R.drawable.chat_voice);
				msgEdit.setVisibility(View.VISIBLE);
				btn_voice.setVisibility(View.GONE);
				msgEdit.requestFocus();
				VOICE_OR_WORDS = true;

			}
			break;
		}
	}

	@Override
	public void onChangeDone(GravitySensorStatus fullStatus) {
		// Finishes the screen on a change to portrait, but only once isInitComplete is true.
		if (fullStatus.equals(GravitySensorStatus.PORTRAIT)
				&& isInitComplete) {
			finish();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		isupdatemore = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.noticeRefreshComplete();
			}
		}, 500);
		uAdapter.updateMore();
	}

	/**
	 * Keeps records oldest first at index 0: full reloads and older pages are prepended, and
	 * polled records are appended. It also plays voice records and reports its own list requests.
	 */
	class MyAdapter extends BaseAdapter implements NetworkListener ,
	AudioLoaderListener, OnClickListener{
		private LayoutInflater mInflater;
		/**
		 * Request id shared by update and updateMore, so both replies take the prepend branch of
		 * onDao.
		 */
		private static final int NETWORK_GET_SUGGEST_LIST = 291;
		/**
		 * Same number as the handler's poll code; it marks poll replies in onDao and onComplete.
		 */
		private static final int GETNEWMESSAGE = 294;
		private Context mContext;
		private List<ServiceModel> list = new ArrayList<ServiceModel>();
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		Bitmap bmp=null;
		protected static final int GETVOICE = 0;
		Drawable drawable;
		BitmapDrawable bitmapDrawable;
		ViewHolder holder=null;

		/**
		 * Asks for offset 0, five records. It clears the two path maps but not the list, so
		 * records already held are skipped by onDao's contains check.
		 */
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			LandaviaApi.getMessageRecodeList(0,
					5, NETWORK_GET_SUGGEST_LIST, cids, cid_types,
					MyAdapter.this);
		}

		/**
		 * Fetches the five newest records, so that several arriving between two polls all come.
		 * Those already held are dropped in onDao through list.contains.
		 */
		private void getNewMessage() {
			LandaviaApi.getMessageRecodeList(0,
					5, GETNEWMESSAGE, cids, cid_types,
					MyAdapter.this);
		}

		/**
		 * Older pages start at offset suggestNumber, the number of records held. For example, with
		 * five records loaded the next page is requested from offset 5.
		 */
		public void updateMore() {
			LandaviaApi.getMessageRecodeList(suggestNumber,
					5, NETWORK_GET_SUGGEST_LIST, cids, cid_types,
					MyAdapter.this);
		}

		public MyAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
			drawable = mContext.getResources().getDrawable(R.drawable.chat_pic);
			bitmapDrawable = (BitmapDrawable) drawable;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * holder is a field, not a local, so each call leaves it pointing at the row bound last.
		 * Rows reuse their inflated views through the tag set on the first inflate.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.advice_item1, parent, false);
				holder = new ViewHolder();
				holder.cotent = (TextView) convertView.findViewById(R.id.dotoct_words);
				holder.time = (TextView) convertView.findViewById(R.id.data);
				holder.pic = (ImageView) convertView.findViewById(R.id.dotoct_pic);
				holder.user_voice = (ImageView) convertView.findViewById(R.id.user_voice);
				holder.dotoct_voice = (ImageView) convertView.findViewById(R.id.dotoct_voice);
				holder.showUserMessage = (TextView) convertView.findViewById(R.id.show_users_message);
				holder.show_user_message_img = (ImageView) convertView.findViewById(R.id.show_user_message_img);
				holder.replyTime = (TextView) convertView.findViewById(R.id.showReplyTime);
				holder.message = (RelativeLayout) convertView.findViewById(R.id.message);
				holder.showAllUserView = (RelativeLayout) convertView.findViewById(R.id.show_user_views);
				holder.showUserHeadimg = (ImageView) convertView.findViewById(R.id.showUserHeadimg);
				holder.doctorHead = (ImageView) convertView.findViewById(R.id.doctor_avatar);
				holder.duration_user = (TextView) convertView.findViewById(R.id.duration_user);
				holder.duration_doctor = (TextView) convertView.findViewById(R.id.duration_doctor);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			// Each bind re-rounds both avatars with radius 1000, using whatever bitmaps have
			// loaded so far.
			holder.showUserHeadimg.setImageBitmap(BitmapUtils.toRoundCorner(HelpActivity.this.userHead,1000));
			holder.doctorHead.setImageBitmap(BitmapUtils.toRoundCorner( HelpActivity.this.doctorHead,1000));
			final ServiceModel model = list.get(position);
			// Reads the first held record, which is the oldest, so each bind requests the same
			// avatar file and overwrites doctorHead when the file arrives.
			String cidImg = list.get(0).getCid_img();
			NetworkHttp.getFileFromNetwork(
					HelpActivity.this.getApplicationContext(), 1, 1, cidImg,
					true, new FileLoaderListener() {
						@Override
						public void onFileLoadComplete(int id, String filePath) {
							doctorHead = BitmapUtils.toRoundCorner(
									BitmapFactory.decodeFile(filePath), Math.max(
											BitmapFactory.decodeFile(filePath)
													.getHeight(), BitmapFactory
													.decodeFile(filePath)
													.getWidth()));
						}
					});
			holder.doctorHead.setImageBitmap(BitmapUtils.toRoundCorner(doctorHead,1000));
			// Stores the row position as the record's id; the voice click handler compares this id
			// with the view's tag before it plays.
			model.setId(position);
			SpannableString spannableString = FaceConversionUtil.getInstace()
					.getExpressionString(HelpActivity.this, model.getContent());
			// Colours the link found in the content blue. The same url opens WebviewActivity when
			// the text is tapped.
			final String url = LandaviaApplication.isURL(model.getContent());
			final int start = model.getContent().indexOf(url);
			final int end = start + url.length();
			spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), start,
					end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Records whose from_user_id is "1" use the showAllUserView group and those with "0"
			// use the message group; the other group is hidden so a recycled row shows only one.
			if (model.getFrom_user_id().equals("1")) {
				holder.user_voice.setTag(position);
				final String msgType=model.getType();
				holder.message.setVisibility(View.GONE);
				holder.showAllUserView.setVisibility(View.VISIBLE);
				holder.replyTime.setText(UtilsMethod.TimeStamp2Date(model
						.getCreate_time()));
				// For this sender, type "0" is text, "1" is an image and "2" is voice; the views
				// of the other two kinds are hidden.
				if("0".equals(msgType)){
					holder.duration_user.setVisibility(View.GONE);
					holder.showUserMessage.setVisibility(View.VISIBLE);
					holder.showUserMessage.setText(spannableString);
					holder.show_user_message_img.setVisibility(View.GONE);
					holder.user_voice.setVisibility(View.GONE);
					if (!TextUtils.isEmpty(url)) {
						holder.showUserMessage.setClickable(true);
						holder.showUserMessage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(HelpActivity.this,
										WebviewActivity.class);
								intent.putExtra("url", url);
								intent.putExtra("title", "详情");
								startActivity(intent);
							}
						});
					} else {
						// A recycled row keeps no link of the message it showed before.
						holder.showUserMessage.setOnClickListener(null);
						holder.showUserMessage.setClickable(false);
					}
				}else if("1".equals(msgType)){
					holder.duration_user.setVisibility(View.GONE);
					holder.user_voice.setVisibility(View.GONE);
					holder.showUserMessage.setVisibility(View.GONE);
					holder.show_user_message_img.setVisibility(View.VISIBLE); 
					// A record's bitmap is fetched only while it is not cached on the model. The
					// callback stores it and calls notifyDataSetChanged, so the next bind takes
					// the else branch. Until then a placeholder is shown.
					if (model.getBt() == null) {
						NetworkHttp.getBitmapFromNetwork(position,
								"user/images/small", model.getUrl(),
								new ImageLoaderListener() {
									@Override
									public void onImageLoadComplete(int id,
											Bitmap imageBitmap, String imageUrl) {
										model.setBt(imageBitmap);
										notifyDataSetChanged();
									}
								});
						holder.show_user_message_img.setImageResource(R.drawable.pic);
					} else {
							holder.show_user_message_img.setImageBitmap(BitmapUtils.toRoundCorner(model.getBt(), 5));
					}
					
					// Passes both the large image URL and the bitmap already held to
					// ShowBigImageActivity.
					holder.show_user_message_img.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(HelpActivity.this, ShowBigImageActivity.class);
							intent.putExtra("url", model.getBigImageUrl());
							Bundle bundle = new Bundle();  
							bundle.putParcelable("bitmap", model.getBt());  
							intent.putExtras(bundle);  
							startActivity(intent);	
						}
					});
				}else if("2".equals(msgType)){
					holder.duration_user.setVisibility(View.VISIBLE);
					// Duration is read as milliseconds and cut down by integer division: "4500"
					// becomes 4 and shows as 4". A non-numeric value makes parseInt throw.
					int temp = Integer.parseInt(model.getDuration())/1000;
					holder.duration_user.setText(temp+"\"");
					holder.user_voice.setVisibility(View.VISIBLE);
					holder.showUserMessage.setVisibility(View.GONE);
					holder.show_user_message_img.setVisibility(View.GONE); 
					
					// The adapter's onClick handles playback and finds the record through the
					// position tag set above.
					holder.user_voice.setOnClickListener(this);
				}
			} else if (model.getFrom_user_id().equals("0")) {
				holder.dotoct_voice.setTag(position);
				final String msgType=model.getType();
				holder.showAllUserView.setVisibility(View.GONE);
				holder.message.setVisibility(View.VISIBLE);
				holder.time.setText(UtilsMethod.TimeStamp2Date(model
						.getCreate_time()));
				// For this sender, types "0" and "3" both show as text.
				if("0".equals(msgType)||"3".equals(msgType)){
					holder.duration_doctor.setVisibility(View.GONE);
					holder.cotent.setVisibility(View.VISIBLE);
					holder.pic.setVisibility(View.GONE);
					holder.dotoct_voice.setVisibility(View.GONE);
					holder.cotent.setText(spannableString);
					if (!TextUtils.isEmpty(url)) {
						holder.cotent.setClickable(true);
						holder.cotent.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(HelpActivity.this,
										WebviewActivity.class);
								intent.putExtra("url", url);
								intent.putExtra("title", "详情");
								startActivity(intent);
							}
						});
					} else {
						holder.cotent.setOnClickListener(null);
						holder.cotent.setClickable(false);
					}
				}else if("1".equals(msgType)){
					holder.duration_doctor.setVisibility(View.GONE);
					holder.pic.setVisibility(View.VISIBLE);
					holder.dotoct_voice.setVisibility(View.GONE);
					holder.cotent.setVisibility(View.GONE);
					if (model.getBt() == null) {
						NetworkHttp.getBitmapFromNetwork(position,
								"user/images/small", model.getUrl(),
								new ImageLoaderListener() {
									@Override
									public void onImageLoadComplete(int id,
											Bitmap imageBitmap, String imageUrl) {
										model.setBt(imageBitmap);
										notifyDataSetChanged();
									}
								});
						holder.pic.setImageResource(R.drawable.pic);
					} else {
						holder.pic.setImageBitmap(BitmapUtils.toRoundCorner(model.getBt(), 5));
					}
					holder.pic.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(HelpActivity.this, ShowBigImageActivity.class);
							intent.putExtra("url", model.getBigImageUrl());
							Bundle bundle = new Bundle();  
							bundle.putParcelable("bitmap", model.getBt());  
							intent.putExtras(bundle);  
							startActivity(intent);	
						}
					});
				}else if("2".equals(msgType)){
					holder.duration_doctor.setVisibility(View.VISIBLE);
					int temp = Integer.parseInt(model.getDuration())/1000;
					holder.duration_doctor.setText(temp+"\"");
					holder.dotoct_voice.setVisibility(View.VISIBLE);
					holder.cotent.setVisibility(View.GONE);
					holder.pic.setVisibility(View.GONE); 
					holder.dotoct_voice.setOnClickListener(this);
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Both voice icons take the same path. The view's tag gives the record, the clicked
			// view becomes the icon that playback updates, and a second click on a playing record
			// stops it.
			switch (v.getId()) {
			case R.id.dotoct_voice:
			case R.id.user_voice:
			
				// Sets the previously clicked icon back to the stop image when any record is still
				// marked playing.
				for (ServiceModel model : list) {
					if (model.isPlaying()) {
						HelpActivity.this.iv.setImageResource(R.drawable.stop);
					}
				}
				final int selectPosition = (Integer) v.getTag();
				HelpActivity.this.iv  = (ImageView) v;
				
				final ServiceModel suggest = list.get(selectPosition);
				if (suggest.getId() == selectPosition) {
					if (list.get(selectPosition).isPlaying()) {
						recordManager.stopPlay();
						HelpActivity.this.iv.setImageResource(R.drawable.stop);
						list.get(selectPosition).setPlaying(false);
					} else {
						HelpActivity.this.iv.setImageResource(R.drawable.start);
						// Keeps the part of the URL after the last slash as the file name;
						// ".../a/b/note.amr" gives "note.amr".
						final String fileName = suggest.getUrl().substring(
								suggest.getUrl().lastIndexOf("/") + 1);
						// Playback starts only when the download finishes, in onAuidoLoadComplete;
						// the record is marked playing straight away.
						NetworkHttp.getAudioFromNetwork(HelpActivity.this,
								selectPosition, suggest.getUrl(), fileName,
								this);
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
			List<ServiceModel> doctorSuggestList = JsonToModel
					.getServiceList(data);
			int mCount = 0;
			mCount = Integer.parseInt(data.optJSONObject("data").optString(
					"totalCount"));
			// Each new record goes in at index 0, so a reply listed newest first ends up oldest
			// first: m9, m8, m7 inserted in turn give m7, m8, m9 ahead of the older list.
			if (id == NETWORK_GET_SUGGEST_LIST) {
				if (doctorSuggestList != null) {
					if (mCount > 0) {
						int len = doctorSuggestList.size();
						for (int i = 0; i < len; i++) {
							ServiceModel message = doctorSuggestList
									.get(i);
							if (!list.contains(message)) {
								// Counts every record held, from paging and polling alike: the
								// offset updateMore asks from.
								suggestNumber++;
								list.add(0, message);
							}
						}
						id = list.size();
						handler.sendEmptyMessage(456);
					} else {
						// Code 123 shows the no-records panel when totalCount is 0 or the reply
						// parses to no list.
						handler.sendEmptyMessage(123);
					}
				} else {
					handler.sendEmptyMessage(123);
				}
			}

			if (id == GETNEWMESSAGE) {
				if (doctorSuggestList != null) {
					int len = doctorSuggestList.size();
					// The reply runs newest first; the oldest new record is appended first.
					for (int i = len - 1; i >= 0; i--) {
						ServiceModel message = doctorSuggestList
								.get(i);
						if (!list.contains(message)) {
							suggestNumber++;
							list.add(list.size(), message);
						}
					}
				}
			}
			// Hides the no-records panel whenever anything is held, after either kind of reply.
			if (list.size() > 0) {
				handler.sendEmptyMessage(456);
			}
		}

		@Override
		public void onComplete(int id) {
			notifyDataSetChanged();
			if (id != GETNEWMESSAGE) {
				if (isupdatemore) {
					HelpActivity.this.isupdatemore = false;
					listView.getListView().setTranscriptMode(
							ListView.TRANSCRIPT_MODE_DISABLED);
				} else if (isGetNew) {
					listView.getListView().setTranscriptMode(
							ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					isGetNew = true;
				}
			}
		}

		@Override
		public void onAuidoLoadComplete(int id, String audioFilePath) {
			recordManager.startPlay(audioFilePath);
		}

	}

	@Override
	public void onError(int id, int code, String msg) {

	}

	@Override
	public void onDao(int id, JSONObject info) {

	}

	@Override
	public void onComplete(int id) {

		if(!isupdatemore){
			if (id == SENDSUGGEST) {
				File vioceFile = new File(viocePath);
				vioceFile.delete();
			}
			listView.getListView().setTranscriptMode(
					ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			handler.sendEmptyMessage(294);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. Request codes 65280 to 65282 are passed to icon.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 65280:
			case 65281:
			case 65282:
				icon.result(requestCode, data);
				break;
			case SENDTEXT:
				handler.sendEmptyMessage(789);
				break;
			}
		}
	}


	@Override
	public void updateBitmap(final Bitmap bitmap, String filePath) {
		if(!TextUtils.isEmpty(filePath)){
			LandaviaApi.sendService(cids, cid_types, "",filePath,null, SENDSUGGEST,HelpActivity.this);
		}
	}

	@Override
	public void onAuidoPlayComplete() {
		try {
			iv.setImageResource(R.drawable.stop);
			int selectPosition = (Integer) iv.getTag();
			uAdapter.list.get(selectPosition).setPlaying(false);
		} catch (Exception e) {
			Toast.makeText(this, "程序出错", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true when the timestamp's day differs from the day of the previous call, or on the
	 * first call, and records that day. It returns false for the same day. Two timestamps from one
	 * day give true, then false.
	 */
	public boolean getDate(String date) {
		boolean theSameDay = true;
		String fromDate = UtilsMethod.TimeStamp2Date(date, "yyyy-MM-dd");
		// The substring offsets expect the formatted date to have four year digits, two month
		// digits and two day digits, separated by single characters.
		String dYear = fromDate.substring(0, 4);
		String dMonth = fromDate.substring(5, 7);
		String dDay = fromDate.substring(8, 10);

		if (theFirst == null) {
			theFirst = dYear + "-" + dMonth + "-" + dDay;
		} else {
			String[] res = theFirst.split("-");
			if (res[0].equals(dYear)) {
				if (res[1].equals(dMonth)) {
					if (res[2].equals(dDay)) {
						theSameDay = false;
					} else {
						theFirst = dYear + "-" + dMonth + "-" + dDay;
					}
				} else {
					theFirst = dYear + "-" + dMonth + "-" + dDay;
				}
			} else {
				theFirst = dYear + "-" + dMonth + "-" + dDay;
			}
		}

		return theSameDay;
	}
	
	@Override
	public void onToolbarBackClick() {
		this.upData = false;
		finish();
	}

	/**
	 * One holder per inflated row, stored as the row's tag and fetched again when the row is
	 * recycled.
	 */
	public class ViewHolder {
		private  RelativeLayout message;
		private   TextView cotent;
		private   TextView time;
		private   ImageView pic;
		private   ImageView doctorHead;
		private   RelativeLayout showAllUserView;
		private   ImageView showUserHeadimg;
		private   TextView showUserMessage;
		private  ImageView show_user_message_img;
		private   TextView  replyTime;
		private   ImageView dotoct_voice;
		private TextView duration_user;
		private   ImageView user_voice;
		private TextView duration_doctor;
	}

	@Override
	public void onCorpusSelected(ChatEmoji emoji) {
		
	}

	@Override
	public void onCorpusDeleted() {
		
	}
	
	/**
	 * If the input method is not active it toggles the keyboard; otherwise it hides the keyboard
	 * from the given view's window.
	 */
	public void hiddenKeyboard(View v){
		if (!inputManager.isActive()) {  
			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,  
					InputMethodManager.HIDE_NOT_ALWAYS);  
		} else {  
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);  
		}
	}

	@Override
	public void hiddenKeyboard1(View v) {
		chat_voice.setBackgroundResource(R.drawable.chat_voice);
		msgEdit.setVisibility(View.VISIBLE);
		btn_voice.setVisibility(View.GONE);
		VOICE_OR_WORDS = true;
		hiddenKeyboard(v);
	}

}
