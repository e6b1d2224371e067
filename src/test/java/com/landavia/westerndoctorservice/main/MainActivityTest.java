/*
 * Robolectric tests of the main screen, run against the test server that ServerTest provides. Each
 * test logs in the seed doctor and builds MainActivity through open(), which returns once the
 * title shows the user name. The tests then drive the side menus, the tabs, the back key and
 * logout, and check which activity each action starts through the activity's shadow. The server's
 * store tables are shared between the test and the screen, so editing them changes what the
 * screen's next request sees.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.*;
import com.landavia.westerndoctorservice.*;
import com.landavia.westerndoctorservice.client.*;
import com.landavia.westerndoctorservice.info.*;
import com.landavia.westerndoctorservice.login.*;
import com.landavia.westerndoctorservice.serviceonline.OnLineHelpActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** The main screen job. */
public class MainActivityTest extends ServerTest {

	/**
	 * Public and static so that other screen tests can reuse it. It returns only after the title's
	 * user-name view has text, so callers get a screen whose user info has already come back from
	 * the server.
	 */
	public static MainActivity open() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView name = (TextView) main.findViewById(R.id.title_user_name);
		waitUntil(() -> name.getText().length() > 0);
		return main;
	}

	/**
	 * getNextStartedActivity consumes the queued intent, so each call checks only the launch
	 * caused by its own click. If nothing was started, the test fails with a NullPointerException
	 * rather than an assertion message.
	 */
	private static void opens(MainActivity main, int entry, Class<?> screen) {
		main.resideMenu.findViewById(entry).performClick();
		assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menusOpenTheirScreens() throws Exception {
		loginSeedDoctor();
		MainActivity main = open();
		// The unread badge lives in resideMenu. It must show a positive number once the left menu
		// has been opened and the count has arrived.
		final View badge = main.resideMenu.findViewById(R.id.read_img);
		// The badge is only checked after this click, and the wait that follows shows that opening
		// the left menu is what refreshes the count.
		main.findViewById(R.id.title_bar_left_menu).performClick();
		waitUntil(() -> badge.getVisibility() == View.VISIBLE);
		assertTrue(Integer.parseInt(((TextView) badge).getText().toString()) > 0);
		opens(main, R.id.green, GreenDoctorActivity.class);
		opens(main, R.id.my_customer, UserListViewActivity.class);
		opens(main, R.id.recommend_Doctor, OnLineHelpActivity.class);
		opens(main, R.id.recommend_Organ, MyOrganizationActivity.class);
		opens(main, R.id.www, IndexWebView.class);
		opens(main, R.id.my_order, OrderActivity.class);
		opens(main, R.id.my_statistics, WebviewActivity.class);

		// With every reply and message read, the badge goes.
		for (JsonObject suggest : server.store.table("suggests")) {
			for (JsonElement reply : suggest.getAsJsonArray("replys")) {
				reply.getAsJsonObject().addProperty("read", "1");
			}
		}
		for (JsonObject service : server.store.table("services")) {
			service.addProperty("read", "1");
		}
		main.findViewById(R.id.title_bar_left_menu).performClick();
		waitUntil(() -> badge.getVisibility() == View.INVISIBLE);

		// The right menu holds the seed doctor's own entries, and pri_doc must be visible for this
		// doctor.
		main.findViewById(R.id.title_bar_right_menu).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.pri_doc).getVisibility());
		opens(main, R.id.hpersonal_data_button, UpdateInfoInfoActivity.class);
		opens(main, R.id.change_password, UpdatePwdActivity.class);
		opens(main, R.id.scan_code_main, ScanCodeActivity.class);
		opens(main, R.id.open_doc, ServiceActivity.class);
		opens(main, R.id.advertise, WebviewActivity.class);
		opens(main, R.id.user_guide, WebviewActivity.class);
	}

	/** Each row of the open right menu stands beside the shrunk screen: a tap where its text begins opens it. */
	@Test
	public void rightMenuRowsStandInThePartTheMenuFrees() throws Exception {
		loginSeedDoctor();
		MainActivity main = open();
		main.findViewById(R.id.title_bar_right_menu).performClick();
		// Idling one second lets the menu's opening movement finish, so the window positions read
		// below are the final ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int[] rows = { R.id.hpersonal_data_button, R.id.change_password, R.id.scan_code_main, R.id.open_doc,
				R.id.advertise, R.id.doc_guide, R.id.user_guide };
		for (int row : rows) {
			View v = main.resideMenu.findViewById(row);
			// A row is either the label itself or a group whose first child is the label.
			TextView text = (TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(0));
			int[] at = new int[2];
			text.getLocationInWindow(at);
			// getTotalPaddingLeft counts the padding and any left drawable, so x lands 2 px inside
			// the start of the text and y at half its height. For example, at[0]=300 with total
			// padding 40 gives x=342.
			float x = at[0] + text.getTotalPaddingLeft() + 2, y = at[1] + text.getHeight() / 2f;
			// The toast shadow is reset for each row so a toast from an earlier row cannot count
			// as this row's answer.
			ShadowToast.reset();
			long t = SystemClock.uptimeMillis();
			// The tap goes through the whole activity, down and up 50 ms apart at one point, so
			// whichever view really lies at that point receives it.
			main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
			// Either a started activity or a toast counts as the row responding. The row's label
			// is the failure message, so a failure names the row.
			assertTrue(text.getText().toString(),
					shadowOf(main).getNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
		}
	}

	@Test
	public void logoutReturnsToLoginAndForgetsThePassword() throws Exception {
		loginSeedDoctor();
		MainActivity main = open();
		SharedPreferences config = main.getSharedPreferences("config", Context.MODE_PRIVATE);
		// A saved account and password are put in place so the test can see logout empty the
		// password while keeping the account.
		config.edit().putString("mAccount", DOCTOR_PHONE).putString("mPassWord", DOCTOR_PASSWORD).commit();
		main.resideMenu.findViewById(R.id.btn_cancel_scan).performClick();
		// Logout first asks in a dialog, and only its confirm button leads on.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The password is set to an empty string, not removed, so the default null passed here is
		// never returned.
		assertEquals("", config.getString("mPassWord", null));
		// the login screen then waits for the password instead of logging in
		assertEquals(DOCTOR_PHONE, ((TextView) Robolectric.buildActivity(LoginActivity.class).setup().get()
				.findViewById(R.id.username_doctor_login)).getText().toString());
	}

	@Test
	public void theTabsShowOneHomeListAtATime() throws Exception {
		loginSeedDoctor();
		MainActivity main = open();
		// The fragment is held through a static field. It is captured before switching tabs so the
		// test can prove that coming back shows the same instance rather than a new one.
		DoctorMainFragment home = DoctorMainFragment.doctorMainFragment;
		main.findViewById(R.id.tv_shops).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isHidden());
		main.findViewById(R.id.tv_vip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(home, DoctorMainFragment.doctorMainFragment);
		assertFalse(home.isHidden());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		loginSeedDoctor();
		MainActivity main = open();
		// Both the down and the up event are sent, so the back key is handled whichever event the
		// screen acts on.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		assertEquals("是否退出当前应用？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_context))
				.getText().toString());
	}

	@Test
	public void openDocWaitsForTheUserInfo() throws Exception {
		// Port 1 on localhost refuses the connection, so the user-info request fails. After
		// settle, open_doc must start nothing, because it needs user info that never came.
		System.setProperty("landavia.server", "127.0.0.1:1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		main.resideMenu.findViewById(R.id.open_doc).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
