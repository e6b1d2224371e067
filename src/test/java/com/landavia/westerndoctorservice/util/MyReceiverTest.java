/*
 * Drives the app's handler for JPush notification broadcasts by sending opened and received
 * intents that carry a JSON extra. It then reads which activity was started and with which extras.
 * Each test first calls loginSeedDoctor and MainActivityTest.open, so the broadcasts arrive while
 * a main screen exists. The second test clears the static MainActivity and DoctorMainFragment
 * handles to cover a tap after the app was closed. route() folds a started intent into one short
 * string, so each case is a single assertEquals.
 */
package com.landavia.westerndoctorservice.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.client.*;
import com.landavia.westerndoctorservice.main.*;

import org.junit.*;
import org.robolectric.*;

/** The push job. */
public class MyReceiverTest extends ServerTest {
	private Application app;

	@Before
	public void openMain() throws Exception {
		app = RuntimeEnvironment.getApplication();
		loginSeedDoctor();
		MainActivityTest.open();
	}

	/**
	 * Sends the broadcast with the app's package as its category and idles the main looper so the
	 * receiving code has run. Returns the next activity the app started, or null when none was
	 * started.
	 */
	private Intent tap(String extras) {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extras));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The started screen's class and the extras asked for; the screen is opened when one is given. */
	private String route(String extras, Class<? extends Activity> open, String... keys) {
		Intent intent = tap(extras);
		// The start comes from a broadcast rather than an activity, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		if (open != null) {
			// Building and setting up the target screen from this intent checks that the screen
			// can start with these extras.
			Robolectric.buildActivity(open, intent).setup();
		}
		// The regex removes everything up to the last dot, leaving the simple class name, e.g.
		// "UserInfoActivity".
		StringBuilder b = new StringBuilder(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
		for (String key : keys) {
			b.append(' ').append(intent.getExtras().get(key));
		}
		return b.toString();
	}

	@Test
	public void eachKindOpensItsScreen() throws Exception {
		// The chat and help screens belong to their own jobs: their intents are checked here.
		assertEquals("PrivateDoctorServiceActivity 2001 receivered null",
				route("{msgType:1,userID:2001}", null, "SubUserID", "receiver", "startMearsure"));
		assertEquals("PrivateDoctorServiceActivity 2001 receivered true",
				route("{msgType:4,userID:2001}", null, "SubUserID", "receiver", "startMearsure"));
		// vipType 2 arrives as userType 4 for msgType 2, while the next case, msgType 3 with the
		// same vipType, gives 2.
		assertEquals("UserInfoActivity 2001 4", route("{msgType:2,userID:2001,vipType:2}", UserInfoActivity.class,
				"cid", "userType"));
		assertEquals("UserInfoActivity 2001 2", route("{msgType:3,userID:2001,vipType:2}", null, "cid", "userType"));
		assertEquals("HelpActivity 2001 1 张建国", route("{msgType:9,to_type:3,from_user_id:2001,from_type:1,"
				+ "from_user_name:张建国}", null, "cid", "cid_type", "name"));
		// doctorID comes back as an empty string and cid is not set, which gives the double space
		// and then null.
		assertEquals("HelpActivity  null", route("{msgType:9,to_type:1}", null, "doctorID", "cid"));
		assertEquals("UserListViewActivity 2001", route("{msgType:10,from_user_id:2001}", UserListViewActivity.class,
				"cid"));

		// An unknown kind and a received (not tapped) notification open nothing.
		assertNull(tap("{msgType:7}"));
		// The flag is cleared before the received (not opened) broadcast, and the assertion below
		// needs that broadcast to start nothing.
		MainActivity.mainactivity.isPushFlag = false;
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aTapAfterTheAppWasClosedStillOpensTheScreen() throws Exception {
		// With the static main-screen handle gone, a tap must still be routed to its screen.
		MainActivity.mainactivity = null;
		assertEquals("PrivateDoctorServiceActivity 2001", route("{msgType:1,userID:2001}",
				PrivateDoctorServiceActivity.class, "SubUserID"));
		// the user screen a push opens, its chat and back
		DoctorMainFragment.doctorMainFragment = null;
		// The fragment handle is cleared as well, so the user screen opened from a push has to
		// work without it.
		UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, tap("{msgType:2,userID:2001}"))
				.setup().get();
		// waitUntil repeats the click until the user screen has started an activity, so the test
		// does not depend on how soon the screen is ready to respond.
		waitUntil(() -> {
			user.findViewById(com.landavia.westerndoctorservice.R.id.start_service).performClick();
			return shadowOf(user).peekNextStartedActivity() != null;
		});
		Activity chat = Robolectric.buildActivity(PrivateDoctorServiceActivity.class,
				shadowOf(user).getNextStartedActivity()).setup().get();
		// Back on a chat that was reached from a push must finish that chat.
		chat.findViewById(com.landavia.westerndoctorservice.R.id.private_back).performClick();
		assertTrue(chat.isFinishing());
	}
}
