package com.landavia.westerndoctorservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.client.UserInfoActivity;
import com.landavia.westerndoctorservice.client.UserListViewActivity;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.main.MainActivityTest;
import com.landavia.westerndoctorservice.main.PrivateDoctorServiceActivity;
import com.landavia.westerndoctorservice.serviceonline.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The push job: each notification kind, broadcast as the push service does, opens its screen. */
public class MyReceiverTest extends ServerTest {
	private Application app;

	@Before
	public void openMain() throws Exception {
		app = RuntimeEnvironment.getApplication();
		loginSeedDoctor();
		MainActivityTest.open();
	}

	/** Broadcasts a tapped notification with the extras and returns the screen it started. */
	private Intent tap(String extras) {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extras));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void eachKindOpensItsScreen() throws Exception {
		// (the chat screen itself belongs to the chat job: its intent is checked here)
		Intent chat = tap("{\"msgType\":\"1\",\"userID\":\"2001\"}");
		assertEquals(PrivateDoctorServiceActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2001", chat.getStringExtra("SubUserID"));
		assertEquals("receivered", chat.getStringExtra("receiver"));

		Intent measure = tap("{\"msgType\":\"4\",\"userID\":\"2001\"}");
		assertTrue(measure.getBooleanExtra("startMearsure", false));
		assertEquals("2001", measure.getStringExtra("SubUserID"));

		Intent info = tap("{\"msgType\":\"2\",\"userID\":\"2001\",\"vipType\":\"2\"}");
		open(UserInfoActivity.class, info);
		assertEquals("2001", info.getStringExtra("cid"));
		assertEquals("4", info.getStringExtra("userType"));
		assertEquals("2", tap("{\"msgType\":\"3\",\"userID\":\"2001\",\"vipType\":\"2\"}").getStringExtra("userType"));

		Intent help = tap("{\"msgType\":\"9\",\"to_type\":\"3\",\"from_user_id\":\"2001\",\"from_type\":\"1\","
				+ "\"from_user_name\":\"张建国\"}");
		// (the help chat belongs to the online-help job: its intent is checked here)
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("2001", help.getStringExtra("cid"));
		assertEquals("1", help.getStringExtra("cid_type"));
		assertEquals("张建国", help.getStringExtra("name"));
		Intent online = tap("{\"msgType\":\"9\",\"to_type\":\"1\"}");
		assertEquals(HelpActivity.class.getName(), online.getComponent().getClassName());
		assertEquals("", online.getStringExtra("doctorID"));

		Intent list = tap("{\"msgType\":\"10\",\"from_user_id\":\"2001\"}");
		open(UserListViewActivity.class, list);
		assertEquals("2001", list.getStringExtra("cid"));

		// An unknown kind and a received (not tapped) notification open nothing.
		assertNull(tap("{\"msgType\":\"7\"}"));
		MainActivity.mainactivity.isPushFlag = false;
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
