/*
 * Tests the login screen and supplies helpers the other tests reuse: typeAndLogin fills and
 * submits a fresh LoginActivity, and main waits for the MainActivity it starts and returns it once
 * the doctor's name shows. Before each test the User singleton is cleared by reflection, so no
 * earlier login carries over. Results are checked on screen, in the User singleton, in the
 * server's token table, and in the config preferences the next start logs in from.
 */
package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.widget.*;

import com.landavia.westerndoctorservice.*;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.model.User;

import java.lang.reflect.Field;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The login job. */
public class LoginActivityTest extends ServerTest {

	@Before
	public void loggedOut() throws Exception {
		resetUser();
	}

	/**
	 * Clears User's private static sUser by reflection; other test classes call this to start
	 * logged out.
	 */
	public static void resetUser() throws Exception {
		Field user = User.class.getDeclaredField("sUser");
		user.setAccessible(true);
		user.set(null, null);
	}

	/**
	 * Does not wait for the reply: callers poll for a toast or pass the screen to main.
	 */
	public static LoginActivity typeAndLogin(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_doctor_login)).setText(phone);
		((EditText) login.findViewById(R.id.userpwd_doctor_login)).setText(password);
		login.findViewById(R.id.doctor_login_sub).performClick();
		return login;
	}

	/**
	 * Fails if the started activity is not MainActivity; a filled name view is taken as the sign
	 * that the profile has loaded.
	 */
	public static MainActivity main(LoginActivity login) throws Exception {
		// Peeks first so that waiting does not consume the intent read on the next line.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final TextView name = (TextView) main.findViewById(R.id.title_user_name);
		waitUntil(() -> name.getText().length() > 0);
		return main;
	}

	@Test
	public void goodPasswordOpensMainWithTheDoctorsNameAndIsSaved() throws Exception {
		final LoginActivity login = typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD);
		MainActivity main = main(login);
		assertTrue(login.isFinishing());
		assertEquals("王明", ((TextView) main.findViewById(R.id.title_user_name)).getText().toString());
		assertEquals("1001", User.getInstance().getId());
		// The token the app holds maps to 1001 in the server's table, so it is one the server
		// issued for this doctor.
		assertEquals("1001", server.store.tokens.get(User.getInstance().getToken()));
		final SharedPreferences config = login.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The credentials are saved after the login returns, so this polls.
		waitUntil(() -> DOCTOR_PASSWORD.equals(config.getString("mPassWord", "")));
		assertEquals(DOCTOR_PHONE, config.getString("mAccount", ""));

		// The next start logs in by itself with the saved account.
		resetUser();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("王明", ((TextView) main(again).findViewById(R.id.title_user_name)).getText().toString());
	}

	/** A wrong password, an empty field and an unreachable server each give their message. */
	@Test
	public void failuresGiveTheirMessage() throws Exception {
		final LoginActivity login = typeAndLogin(DOCTOR_PHONE, "654321");
		waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A password of one space counts as empty; this and the empty account are refused locally,
		// so their toasts are checked at once.
		typeAndLogin(DOCTOR_PHONE, " ");
		assertEquals("帐号和密码都不能为空.", ShadowToast.getTextOfLatestToast());
		typeAndLogin("", DOCTOR_PASSWORD);
		assertEquals("帐号和密码都不能为空.", ShadowToast.getTextOfLatestToast());
		// None of the failed tries has issued a token.
		assertTrue(server.store.tokens.isEmpty());
		// With the server stopped, the next request cannot connect and gives the network toast.
		server.stop();
		typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD);
		waitUntil(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		// The first screen, which got a wrong password, is still open and never started another
		// activity.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
