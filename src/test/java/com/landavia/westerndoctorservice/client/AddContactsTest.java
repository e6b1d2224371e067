/*
 * Drives the add-contacts screen against a fake contacts provider registered under the contacts
 * authority. The screen's list fills from the provider's rows, and tapping a row's invite button
 * sends an SMS. The invitation is logged on the test server only when a successful sent report
 * comes back. The static fields of Contacts carry each test's setup into the provider, which is
 * read while the test thread goes on; open() sets none on every call, and the slow-read test
 * clears slow in a finally. open() must run before invite(), and the sent intent is fired by hand
 * because the shadow SMS manager only records the message.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserInfoModel;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class AddContactsTest extends ClientTest {

	/** The phone's contacts: 李四 with two numbers, 王五 without any, 赵六 with one; none when none is set. */
	public static class Contacts extends ContentProvider {
		static boolean none;
		/** When set, 赵六's numbers are read only once it is counted down. */
		static CountDownLatch slow;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The contact listing is returned only for the contacts URI while none is unset. Every
			// other query, including the phone-number lookups, falls through to the one-column
			// number cursor below. With none set, the listing query also falls through, and its
			// selection matches no contact.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI) && !none) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				// The list ends up with one row per phone number. That is two rows for the first
				// contact, none for the second (its has-number flag is 0) and one for the third.
				c.addRow(new Object[] { 1, "李四", 1 });
				c.addRow(new Object[] { 2, "王五", 0 });
				c.addRow(new Object[] { 3, "赵六", 1 });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			// Number lookups are matched by the trailing "= 1" or "= 3" of the selection, which is
			// the contact id at the end of the screen's where-clause. A null selection becomes
			// "null", matches neither and gives an empty cursor.
			if (String.valueOf(selection).endsWith("= 1")) {
				c.addRow(new Object[] { "13600000001" });
				c.addRow(new Object[] { "13600000002" });
			} else if (String.valueOf(selection).endsWith("= 3")) {
				try {
					// With slow set, the third contact's lookup blocks the reading thread until
					// the test counts down. This lets the test look at the list both before and
					// after that number arrives.
					if (slow != null) {
						slow.await();
					}
				} catch (InterruptedException e) {
					// Rethrown unchecked because query cannot declare a checked exception.
					throw new IllegalStateException(e);
				}
				c.addRow(new Object[] { "13600000003" });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The logged-in doctor opens the screen; its list once the contacts are read. */
	private ListView open(boolean none) throws Exception {
		loginSeedDoctor();
		User.getInstance().setUserInfoModel(new Gson().fromJson("{\"hospital\":\"朝阳健康医院\",\"userName\":\"王明\"}",
				UserInfoModel.class));
		// External storage is marked mounted and the provider is registered before the screen
		// starts, so the screen's first contact queries already reach Contacts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Contacts.none = none;
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		activity = Robolectric.buildActivity(AddContactsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.show_all_contacts);
		// With none set the screen closes instead of listing, and with slow set the third row
		// arrives late. So only the plain case waits here for all three rows and their views.
		if (!none && Contacts.slow == null) {
			waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
		}
		return list;
	}

	private AddContactsActivity activity;

	/**
	 * row is a child index of the drawn list, not an adapter position. The returned params are
	 * whatever the shadow SMS manager recorded last.
	 */
	private ShadowSmsManager.TextSmsParams invite(ListView list, int row) {
		list.getChildAt(row).findViewById(R.id.contact_item_please).performClick();
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void contactsListedAndAnInvitationSentAndLogged() throws Exception {
		ListView list = open(false);
		assertEquals("李四", ((TextView) list.getChildAt(1).findViewById(R.id.contact_item_name)).getText().toString());
		assertEquals("赵六", ((TextView) list.getChildAt(2).findViewById(R.id.contact_item_name)).getText().toString());
		// Child 1 is the first contact's second number, hence the destination checked below.
		ShadowSmsManager.TextSmsParams sms = invite(list, 1);
		assertEquals("13600000002", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("我是朝阳健康医院的王明医生"));
		// Firing the sent PendingIntent with RESULT_OK plays the part of the radio's report. Only
		// this makes the screen toast success and write the invites row.
		sms.getSentIntent().send(activity, Activity.RESULT_OK, null);
		waitUntil(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject logged = server.store.find("invites", "phone", "13600000002");
		assertEquals("1001", logged.get("doctor_id").getAsString());
		assertEquals(sms.getText(), logged.get("content").getAsString());
		// Its delivery report logs it no second time.
		sms.getDeliveryIntent().send(activity, Activity.RESULT_OK, null);
		settle();
		assertEquals(1, server.store.table("invites").size());
	}

	@Test
	public void contactsReadLaterReachTheListOnlyWhenItIsTold() throws Exception {
		Contacts.slow = new CountDownLatch(1);
		try {
			ListView list = open(false);
			// Before the latch opens, only the first contact's two numbers can be listed.
			waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
			Contacts.slow.countDown();
			// 赵六 is read meanwhile; the list's adapter keeps the rows the list was told of.
			Thread.sleep(300);
			assertEquals(2, list.getAdapter().getCount());
			waitUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
		} finally {
			// Cleared in a finally so that a failed assertion cannot leave later tests' provider
			// blocked on a latch nobody counts down.
			Contacts.slow = null;
		}
	}

	@Test
	public void aFailedSendIsNotLogged() throws Exception {
		// A generic-failure result on the sent intent must leave the invites table empty.
		invite(open(false), 0).getSentIntent().send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		settle();
		assertEquals(0, server.store.table("invites").size());
	}

	@Test
	public void aPhoneWithoutContactsClosesTheScreen() throws Exception {
		// With none set the listing query returns an empty cursor, so the screen toasts and
		// finishes.
		open(true);
		waitUntil(activity::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未查询到通讯录好友"));
	}
}
