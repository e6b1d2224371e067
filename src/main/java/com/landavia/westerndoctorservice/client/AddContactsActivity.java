/*
 * Lists the phone's contacts and lets the doctor text an invitation to any of them. A worker
 * thread reads every contact that has a phone number and posts one name/phone map per number to
 * the main-thread handler. The handler appends each map to plist and rebinds the list, or closes
 * the screen if nothing was found. Tapping a row's button sends an SMS. Broadcast receivers,
 * registered only between onResume and onPause, watch for the send and delivery reports and log
 * the first successful one to the server through LandaviaApi.
 */
package com.landavia.westerndoctorservice.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 获取所有联系人
 * 
 */
public class AddContactsActivity extends SwipeBackActivity implements
		View.OnClickListener, NetworkListener {
	private ListView show_all_contacts_ListView;
	private getContactAdapter adapter;
	private static final int INVITATION = 0;
	/**
	 * Request id passed to LandaviaApi.inviteVisitlog; onComplete and onError compare the returned
	 * id against it to decide which toast to show.
	 */
	private static final int SENTTOSERVER = 0;
	/**
	 * Read only when no contacts were found, to tell a missing SIM apart from other causes.
	 */
	private TelephonyManager manager;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mycontact);
		show_all_contacts_ListView = (ListView) findViewById(R.id.show_all_contacts);
		findViewById(R.id.addcontacts_back).setOnClickListener(this);
		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// If external storage is not mounted, the screen shows a toast and closes without reading
		// contacts.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "未查询到通讯录好友,请检查是否给定权限", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Progress dialog 15 is removed by the handler on each message and again by the worker
			// thread when it ends.
			showDialog(15);
			new getMyContactsFriends().start();
		}
	}

	/**
	 * Holds one map per phone number, with "name" and "phone" keys; each adapter built by the
	 * handler wraps this same list object.
	 */
	List<HashMap<String, String>> plist = new ArrayList<HashMap<String, String>>();

	/**
	 * Runs off the main thread and hands each row to the handler, which adds it to plist on the
	 * main thread, where the list reads it.
	 */
	public class getMyContactsFriends extends Thread {
		public void run() {
			Cursor cur = null;
			try {
				// Sorting by display name with localized collation gives the row order the list
				// shows, for example "Ann" before "Bob".
				cur = getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI, null, null,
						null, ContactsContract.Contacts.DISPLAY_NAME
								+ " COLLATE LOCALIZED ASC");
				if (cur != null) {
					if (cur.moveToFirst()) {
						String name;
						int idColumn = cur
								.getColumnIndex(ContactsContract.Contacts._ID);
						int displayNameColumn = cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						do {
							name = cur.getString(displayNameColumn);
							String contactId = cur.getString(idColumn);
							// 获得联系人的电话号码列表
							int phoneCount = cur
									.getInt(cur
											.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
							// HAS_PHONE_NUMBER is 0 or 1, so contacts with no number are skipped
							// and never reach the list.
							if (phoneCount > 0) {
								Cursor phones = null;
								try {
									// Selects the phone rows of this one contact by joining its id
									// into the selection string.
									phones = getContentResolver()
											.query(
													ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
													null,
													ContactsContract.CommonDataKinds.Phone.CONTACT_ID
															+ " = " + contactId,
													null, null);
									if (phones != null) {
										if (phones.moveToFirst()) {
											do {
												String phoneNumber = phones
														.getString(phones
																.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
												// Each number becomes its own row, so a contact with
												// two numbers appears twice under the same name.
												HashMap<String, String> nameMap = new HashMap<String, String>();
												nameMap.put("name", name);
												nameMap.put("phone", phoneNumber);
												// One message per number, so the handler adds it,
												// rebuilds the adapter and the list grows as numbers
												// are found.
												handler.obtainMessage(1, nameMap).sendToTarget();
											} while (phones.moveToNext());
										}
									}
								} catch (Exception e) {
									// A failure while reading one contact's numbers is only
									// logged, and the outer loop goes on to the next contact.
									e.printStackTrace();
								} finally {
									try {
										if (phones != null && !phones.isClosed()) {
											phones.close();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

						} while (cur.moveToNext());

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (cur != null && !cur.isClosed()) {
						cur.close();
					}
					// This final message carries no object, so the handler adds nothing and runs
					// only its empty-list check; it is sent even when the query threw. That check
					// is what closes the screen when no numbers were found.
					handler.sendEmptyMessage(1);
					Thread.sleep(3000);
					removeDialog(15);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.run();
		}
	}

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so the
	 * handler's messages run on the main thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					// Only contact rows carry an object; the worker's closing empty message has
					// null here and is not added.
					plist.add((HashMap<String, String>) msg.obj);
				}
				// A new adapter is set on every message, so the list redraws from the top as each
				// number arrives.
				if (plist.size() > 0) {
					adapter = new getContactAdapter(plist);
					show_all_contacts_ListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					// With an empty list, an absent SIM gets its own message; every other case is
					// reported as missing permission.
					if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
						Toast.makeText(AddContactsActivity.this,
								"未查询到通讯录好友,请检查是否插入SIM卡", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AddContactsActivity.this,
								"未查询到通讯录好友,请检查是否给定权限", Toast.LENGTH_SHORT).show();
					}

					LandaviaApplication.getInstance().finishActivity(
							AddContactsActivity.this);
				}
				removeDialog(15);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Drops queued contact rows so the handler does not touch the list after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class getContactAdapter extends BaseAdapter {
		private List<HashMap<String, String>> slist;

		public getContactAdapter(List<HashMap<String, String>> slist) {
			this.slist = slist;

		}

		@Override
		public int getCount() {
			return slist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map; callers read rows through slist
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row view gets a holder stored in its tag; a recycled view reuses the holder
			// from its tag.
			if (convertView == null) {

				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.contacts_item, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);

				viewHolder.tName = (TextView) convertView
						.findViewById(R.id.contact_item_name);

				viewHolder.tPleaBtn = (Button) convertView
						.findViewById(R.id.contact_item_please);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tName.setText(slist.get(position).get("name"));

			// The listener is set again on every bind, so a recycled row's button uses its current
			// position rather than the one it was first made for.
			viewHolder.tPleaBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					sendMessage(slist.get(position).get("phone"), position);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView tName;
			Button tPleaBtn;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addcontacts_back:
			LandaviaApplication.getInstance().finishActivity(
					AddContactsActivity.this);
			break;

		default:
			break;
		}
	}

	/**
	 * Set to the address and text of the most recent SMS; the receivers read them when a report
	 * arrives, and the address is cleared once the invite is logged.
	 */
	private String strDestAddress, strMessage;
	private static String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
	private static String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";

	// 发短信方法
	public void sendMessage(String phone, int position) {
		// The destination is read from the current adapter's list at this position.
		strDestAddress = adapter.slist.get(position).get("phone");
		// The text is built from the signed-in user's hospital and name.
		strMessage = "我是" + User.getInstance().getUserInfoModel().getHospital()
				+ "的"
				+ User.getInstance().getUserInfoModel().getUserName()
				+ "医生，你只需要下载并登录健康档案www.app-download.example/service/2dbc 即可体验我的"
				+ "私人医生服务。";
		SmsManager smsManager = SmsManager.getDefault();
		try {
			Intent itSend = new Intent(SMS_SEND_ACTIOIN);// 意图，用于接收发送状态
			Intent itDeliver = new Intent(SMS_DELIVERED_ACTION);// 意图，用于接收接收状态
			PendingIntent mSendPI = PendingIntent.getBroadcast(
					getApplicationContext(), 0, itSend, 0);// 当信息发送时PendingIntent来激活一个广播Intent
			PendingIntent mDeliverPI = PendingIntent.getBroadcast(
					getApplicationContext(), 0, itDeliver, 0);// 当信息送到时PendingIntent来激活一个广播
			// 发送短信
			smsManager.sendTextMessage(strDestAddress, null, strMessage, mSendPI, mDeliverPI);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDao(int id, JSONObject data) {
	}

	@Override
	public void onComplete(int id) {
		// Ids other than SENTTOSERVER produce no toast.
		if (id == SENTTOSERVER) {
			mMakeTextToast("邀请成功", true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onError(int id, int code, String msg) {
		if (id == SENTTOSERVER) {
			mMakeTextToast("操作失败", true);
		}
	}

	/**
	 * 发送邀请短信服务状态广播接收器
	 */
	private mServiceReceiver mReceiver01;
	private mServiceReceiver mReceiver02;

	/**
	 * One instance is registered for each action, and each instance checks the action itself, so
	 * either registration handles both report types the same way.
	 */
	public class mServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context _context, Intent _intent) {
			if (_intent.getAction().equals(SMS_SEND_ACTIOIN)) {
				try {
					switch (getResultCode()) {
					// A successful send or delivery logs the most recently sent address and text,
					// once: whichever report comes first clears the address.
					case Activity.RESULT_OK:
						// 邀请访问
						if (strDestAddress != null) {
							// Logs the invitation text and number to the server; the result comes
							// back through onComplete or onError with SENTTOSERVER.
							LandaviaApi.inviteVisitlog(strMessage, strDestAddress,
									SENTTOSERVER, AddContactsActivity.this);
							strDestAddress = null;
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			} else if (_intent.getAction().equals(SMS_DELIVERED_ACTION)) {
				try {

					switch (getResultCode()) {
					case Activity.RESULT_OK:
						// 邀请访问
						if (strDestAddress != null) {
							LandaviaApi.inviteVisitlog(strMessage, strDestAddress,
									SENTTOSERVER, AddContactsActivity.this);
							strDestAddress = null;
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
	}

	public void mMakeTextToast(String text, boolean isLong) {
		// true gives a long toast, false a short one.
		if (isLong == true) {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resume事件处理Receiver/Activity
	 */
	@Override
	protected void onResume() {
		// 注册Receiver
		IntentFilter mFilter01;
		// 注册SMS发送状态Receiver
		mFilter01 = new IntentFilter(SMS_SEND_ACTIOIN);
		// Registered here and unregistered in onPause, so send or delivery reports that arrive
		// while the screen is paused are not received and not logged.
		mReceiver01 = new mServiceReceiver();
		registerReceiver(mReceiver01, mFilter01);
		// 注册SMS接收状态Receiver
		mFilter01 = new IntentFilter(SMS_DELIVERED_ACTION);
		mReceiver02 = new mServiceReceiver();
		registerReceiver(mReceiver02, mFilter01);
		super.onResume();
	}

	/**
	 * Pause事件处理Receiver/Activity
	 */
	@Override
	protected void onPause() {
		// 取消Receiver注册
		unregisterReceiver(mReceiver01);
		unregisterReceiver(mReceiver02);
		super.onPause();
	}
}
