package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.model.User;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The login job: typed and saved credentials, and each way it fails. */
public class LoginActivityTest extends ServerTest {

	@Before
	public void resetUser() throws Exception {
		Field user = User.class.getDeclaredField("sUser");
		user.setAccessible(true);
		user.set(null, null);
	}

	public static LoginActivity typeAndLogin(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_doctor_login)).setText(phone);
		((EditText) login.findViewById(R.id.userpwd_doctor_login)).setText(password);
		login.findViewById(R.id.doctor_login_sub).performClick();
		return login;
	}

	/** Opens the MainActivity the login started and waits for the doctor's name. */
	public static MainActivity main(LoginActivity login) throws Exception {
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
		assertEquals("朝阳健康医院 内分泌科\n副主任医师",
				((TextView) main.findViewById(R.id.showDoctorMessage)).getText().toString());
		assertEquals("1001", User.getInstance().getId());
		assertEquals("1001", server.store.tokens.get(User.getInstance().getToken()));
		final SharedPreferences config = login.getSharedPreferences("config", Context.MODE_PRIVATE);
		waitUntil(() -> DOCTOR_PASSWORD.equals(config.getString("mPassWord", "")));
		assertEquals(DOCTOR_PHONE, config.getString("mAccount", ""));

		// The next start logs in by itself with the saved account.
		resetUser();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("王明", ((TextView) main(again).findViewById(R.id.title_user_name)).getText().toString());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		final LoginActivity login = typeAndLogin(DOCTOR_PHONE, "654321");
		waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(server.store.tokens.isEmpty());
		// another doctor's password is refused as well; the right one then works
		typeAndLogin("13800000002", DOCTOR_PASSWORD);
		settle();
		assertTrue(server.store.tokens.isEmpty());
		main(typeAndLogin("13800000002", "654321"));
		assertEquals("1002", User.getInstance().getId());
	}

	@Test
	public void emptyFieldIsNotSent() throws Exception {
		LoginActivity login = typeAndLogin(DOCTOR_PHONE, " ");
		assertEquals("帐号和密码都不能为空.", ShadowToast.getTextOfLatestToast());
		typeAndLogin("", DOCTOR_PASSWORD);
		assertEquals("帐号和密码都不能为空.", ShadowToast.getTextOfLatestToast());
		settle();
		assertTrue(server.store.tokens.isEmpty());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void unreachableServerGivesItsMessage() throws Exception {
		server.stop();
		ShadowToast.reset();
		LoginActivity login = typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
