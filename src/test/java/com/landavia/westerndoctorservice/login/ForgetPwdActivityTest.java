/*
 * Walks the forgotten-password flow: the login screen's link opens ForgetPwdActivity, the code
 * button has the server issue an SMS code that the test reads back from the store, and the form
 * submits it with a new password. The screen is kept in a field so the @After hook can cancel its
 * countdown timer. Results are checked through the server's stored password, the toasts, and later
 * logins with the old and the new password.
 */
package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.landavia.westerndoctorservice.*;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The forgotten-password job. */
public class ForgetPwdActivityTest extends ServerTest {
	private ForgetPwdActivity forget;

	/** The code button's countdown ends with the test. */
	@After
	public void stopCountdown() {
		// Null checks cover a test that failed before open and a screen whose timer never started.
		if (forget != null && forget.timer != null) {
			forget.timer.cancel();
		}
	}

	private ForgetPwdActivity open() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_pwd).performClick();
		forget = Robolectric.buildActivity(ForgetPwdActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		return forget;
	}

	private static void fill(ForgetPwdActivity forget, String code, String pwd, String again) {
		((EditText) forget.findViewById(R.id.yanzhengma)).setText(code);
		((EditText) forget.findViewById(R.id.et_regi_pwd)).setText(pwd);
		((EditText) forget.findViewById(R.id.et_regi_pwd_two)).setText(again);
		forget.findViewById(R.id.btn_register).performClick();
	}

	@Test
	public void newPasswordLogsIn() throws Exception {
		final ForgetPwdActivity forget = open();
		((EditText) forget.findViewById(R.id.et_regi_phone)).setText(DOCTOR_PHONE);
		forget.findViewById(R.id.getyanzhengma).performClick();
		// The code is made by the server, so the test waits for it to appear in the store and then
		// types it.
		waitUntil(() -> server.store.smsCode(DOCTOR_PHONE) != null);
		fill(forget, server.store.smsCode(DOCTOR_PHONE), "abc123", "abc123");
		waitUntil(forget::isFinishing);
		assertEquals("abc123", server.store.find("doctors", "phone", DOCTOR_PHONE).get("password").getAsString());

		// The old password must now be refused, while the new one reaches the main screen.
		LoginActivityTest.typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD);
		waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		LoginActivityTest.main(LoginActivityTest.typeAndLogin(DOCTOR_PHONE, "abc123"));
	}

	@Test
	public void badInputAndWrongCodeKeepTheOldPassword() throws Exception {
		final ForgetPwdActivity forget = open();
		((EditText) forget.findViewById(R.id.et_regi_phone)).setText("23800000001");
		forget.findViewById(R.id.getyanzhengma).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		((EditText) forget.findViewById(R.id.et_regi_phone)).setText(DOCTOR_PHONE);
		// The password mismatch is caught before the code is checked, so a dummy code is enough
		// here.
		fill(forget, "1", "abc123", "abc124");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		forget.findViewById(R.id.getyanzhengma).performClick();
		waitUntil(() -> server.store.smsCode(DOCTOR_PHONE) != null);
		// Chooses whichever of two six-digit codes differs from the real one, so the submitted
		// code is always wrong.
		fill(forget, "000000".equals(server.store.smsCode(DOCTOR_PHONE)) ? "111111" : "000000", "abc123", "abc123");
		// The refused code shows as the generic network toast, and the stored password stays as
		// seeded.
		waitUntil(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(DOCTOR_PASSWORD, server.store.find("doctors", "phone", DOCTOR_PHONE).get("password").getAsString());
	}
}
