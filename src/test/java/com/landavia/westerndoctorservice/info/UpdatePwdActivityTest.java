/*
 * Drives the password-change screen from the side menu through its local checks, a wrong old
 * password the server refuses, and a successful change. The server's stored password is read
 * directly to show that refused tries leave it unchanged. A fresh LoginActivity then logs in by
 * itself from the saved config, proving the new password was saved too.
 */
package com.landavia.westerndoctorservice.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.widget.*;

import com.landavia.westerndoctorservice.*;
import com.landavia.westerndoctorservice.login.*;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The password-change job. */
public class UpdatePwdActivityTest extends ServerTest {

	/**
	 * Fills old, new and repeated passwords and presses the toolbar's third child to submit.
	 */
	private static void change(UpdatePwdActivity screen, String old, String pwd, String again) {
		((EditText) screen.findViewById(R.id.old_Pwd)).setText(old);
		((EditText) screen.findViewById(R.id.new_pwd)).setText(pwd);
		((EditText) screen.findViewById(R.id.setting_qur_pwd)).setText(again);
		((ToolBar) screen.findViewById(R.id.userinfo_bar)).getChildAt(2).performClick();
	}

	private String stored() {
		return server.store.find("doctors", "phone", DOCTOR_PHONE).get("password").getAsString();
	}

	@Test
	public void newPasswordWorksAtTheNextStart() throws Exception {
		MainActivity main = LoginActivityTest.main(LoginActivityTest.typeAndLogin(DOCTOR_PHONE, DOCTOR_PASSWORD));
		final SharedPreferences config = main.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Waits for the first save of the credentials, so the automatic login at the end starts
		// from a known stored password.
		waitUntil(() -> DOCTOR_PASSWORD.equals(config.getString("mPassWord", "")));
		main.resideMenu.findViewById(R.id.change_password).performClick();
		final UpdatePwdActivity screen = Robolectric.buildActivity(UpdatePwdActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		// Each of the first three tries breaks one rule and fails before any request, so its toast
		// is checked at once; "abc12" is one character under six.
		change(screen, "", "abc123", "abc123");
		assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
		change(screen, DOCTOR_PASSWORD, "abc123", "abc124");
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		change(screen, DOCTOR_PASSWORD, "abc12", "abc12");
		assertEquals("新密码不能少于6位", ShadowToast.getTextOfLatestToast());
		// A wrong old password passes the local checks and is refused by the server, so its toast
		// is polled and the screen stays open.
		change(screen, "654321", "abc123", "abc123");
		waitUntil(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals(DOCTOR_PASSWORD, stored());

		change(screen, DOCTOR_PASSWORD, "abc123", "abc123");
		waitUntil(screen::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("abc123", stored());

		// The next start logs in by itself, with the new password.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		MainActivity next = LoginActivityTest.main(again);
		assertEquals("王明", ((TextView) next.findViewById(R.id.title_user_name)).getText().toString());
	}
}
