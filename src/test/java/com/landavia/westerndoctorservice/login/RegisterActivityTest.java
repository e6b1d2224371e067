/*
 * Covers registration and provides the pick and picture helpers that the profile and QR tests
 * reuse. A test fills RegisterActivity with a phone, the SMS code the server stored for it, a
 * name, passwords and list picks, adds avatar and certificate pictures through a result supplied
 * by the test, submits, and checks the doctor record the server created. The screen is kept in a
 * field so its code countdown is cancelled after each test, and the User singleton is cleared
 * before each.
 */
package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.widget.*;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.*;

import java.io.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** The register job. */
public class RegisterActivityTest extends ServerTest {
	/**
	 * Phone used for the new registration; the created record is later found by this number.
	 */
	private static final String PHONE = "13900000009";
	private RegisterActivity register;

	/** The code button's countdown ends with the test. */
	@After
	public void stopCountdown() {
		if (register != null && register.timer != null) {
			register.timer.cancel();
		}
	}

	@Before
	public void loggedOut() throws Exception {
		LoginActivityTest.resetUser();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Clicks a row, waits for a showing dialog that has a choice_list, and clicks the entry whose
	 * adapter item equals title; if none matches it throws an AssertionError naming the title.
	 */
	public static void pick(Activity a, int row, String title) throws Exception {
		a.findViewById(row).performClick();
		// The dialog can appear after its data loads, so this polls instead of checking once.
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.choice_list) != null;
		});
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	/**
	 * Clicks the row, chooses the second entry (index 1) of the alert list, and answers the
	 * started intent with a solid-colour PNG written to a temp file; a different colour gives
	 * different bytes, which lets tests tell uploads apart.
	 */
	public static void picture(Activity a, int row, int color) throws Exception {
		a.findViewById(row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		Intent pick = shadowOf(a).getNextStartedActivity();
		// A small 40 by 30 bitmap keeps the upload short.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picture goes back as the result's data URI, with RESULT_OK, to the activity that
		// asked for it.
		returnResult(a, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The form filled in with the SMS code the server sent, or with a wrong one. */
	private RegisterActivity fill(boolean rightCode, String again) throws Exception {
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.et_regi_phone, PHONE);
		register.findViewById(R.id.getyanzhengma).performClick();
		waitUntil(() -> server.store.smsCode(PHONE) != null);
		String code = server.store.smsCode(PHONE);
		// For a wrong code, types 111111 if the real one is 000000 and 000000 otherwise, so it
		// never matches.
		type(register, R.id.yanzhengma, rightCode ? code : "000000".equals(code) ? "111111" : "000000");
		type(register, R.id.et_regi_name, "赵新");
		type(register, R.id.et_regi_pwd, "abcdef");
		type(register, R.id.et_regi_pwd_two, again);
		pick(register, R.id.ll_regi_department, "外科");
		pick(register, R.id.ll_regi_clinical, "主治医师");
		return register;
	}

	@Test
	public void newDoctorRegistersAndLogsIn() throws Exception {
		RegisterActivity register = fill(true, "abcdef");
		pick(register, R.id.ll_regi_hosiptal, "东城社区卫生服务中心");
		picture(register, R.id.regi_user_icon, Color.RED);
		picture(register, R.id.qualification_icon, Color.BLUE);
		register.findViewById(R.id.btn_register).performClick();
		waitUntil(register::isFinishing);

		JsonObject doctor = server.store.find("doctors", "phone", PHONE);
		// Joins the stored fields so one assertion shows them all: name, password, then dept 2,
		// clinical 3 and hospital 2 for the titles picked.
		assertEquals("赵新 abcdef 2 3 2", String.join(" ", doctor.get("userName").getAsString(),
				doctor.get("password").getAsString(), doctor.get("dept_id").getAsString(),
				doctor.get("clinical_id").getAsString(), doctor.get("hospital_id").getAsString()));
		String avatar = doctor.get("avatar").getAsString(), certificate = doctor.get("certifi").getAsString();
		assertTrue(avatar.startsWith("/files/") && certificate.startsWith("/files/") && !avatar.equals(certificate));
		// A used SMS code is gone from the store after a successful registration.
		assertNull(server.store.smsCode(PHONE));

		// The result goes back to the login screen, which logs the new doctor in.
		assertEquals(2, shadowOf(register).getResultCode());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		returnResult(login, shadowOf(login).getNextStartedActivity(), 2, shadowOf(register).getResultIntent());
		assertEquals("赵新", ((TextView) LoginActivityTest.main(login).findViewById(R.id.title_user_name)).getText().toString());
	}

	@Test
	public void smsCodeReplyLeavesTheLoadedHospitalListAlone() throws Exception {
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		pick(register, R.id.ll_regi_hosiptal, "东城社区卫生服务中心");
		type(register, R.id.et_regi_phone, PHONE);
		register.findViewById(R.id.getyanzhengma).performClick();
		waitUntil(() -> server.store.smsCode(PHONE) != null);
		settle();
		pick(register, R.id.ll_regi_hosiptal, "东城社区卫生服务中心");
		// The hospital list was fetched only once: the SMS reply did not make the screen load it
		// again before the second pick.
		assertEquals(1, (int) server.calls.get("hospitalList"));
	}

	@Test
	public void wrongSmsCodeAndMissingCertificateAreRefused() throws Exception {
		// The wrong code and mismatched second password make the local checks fire in order,
		// mismatch and then the missing certificate, before the request reaches the server.
		RegisterActivity register = fill(false, "abcdeg");
		register.findViewById(R.id.btn_register).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_regi_pwd_two, "abcdef");
		register.findViewById(R.id.btn_register).performClick();
		assertEquals("请上传医生资格职业证书", ShadowToast.getTextOfLatestToast());
		picture(register, R.id.qualification_icon, Color.BLUE);
		register.findViewById(R.id.btn_register).performClick();
		// the server refuses the code with an HTTP error, which the screen shows as its network message
		waitUntil(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.store.find("doctors", "phone", PHONE));
		assertFalse(register.isFinishing());
	}
}
