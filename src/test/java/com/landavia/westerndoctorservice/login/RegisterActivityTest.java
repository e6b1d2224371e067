package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The register job: SMS code, the pickers, the pictures; then the new doctor logs in. */
public class RegisterActivityTest extends ServerTest {
	private static final String PHONE = "13900000009";

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Opens a picker row and chooses the entry with that title. */
	public static void pick(Activity a, int row, String title) throws Exception {
		a.findViewById(row).performClick();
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

	/** Chooses a picture from the gallery for the row, as Icon asks for it. */
	public static void picture(Activity a, int row, int color) throws Exception {
		a.findViewById(row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void newDoctorRegistersAndLogsIn() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.et_regi_phone, PHONE);
		register.findViewById(R.id.getyanzhengma).performClick();
		waitUntil(() -> server.store.smsCode(PHONE) != null);
		type(register, R.id.yanzhengma, server.store.smsCode(PHONE));
		type(register, R.id.et_regi_name, "赵新");
		type(register, R.id.et_regi_pwd, "abcdef");
		type(register, R.id.et_regi_pwd_two, "abcdef");
		pick(register, R.id.ll_regi_department, "外科");
		pick(register, R.id.ll_regi_clinical, "主治医师");
		pick(register, R.id.ll_regi_hosiptal, "东城社区卫生服务中心");
		assertEquals("外科", ((TextView) register.findViewById(R.id.et_regi_department)).getText().toString());
		picture(register, R.id.regi_user_icon, Color.RED);
		picture(register, R.id.qualification_icon, Color.BLUE);
		register.findViewById(R.id.btn_register).performClick();
		waitUntil(register::isFinishing);

		JsonObject doctor = server.store.find("doctors", "phone", PHONE);
		assertEquals("赵新", doctor.get("userName").getAsString());
		assertEquals("abcdef", doctor.get("password").getAsString());
		assertEquals("2", doctor.get("dept_id").getAsString());
		assertEquals("3", doctor.get("clinical_id").getAsString());
		assertEquals("2", doctor.get("hospital_id").getAsString());
		String avatar = doctor.get("avatar").getAsString(), certificate = doctor.get("certifi").getAsString();
		assertTrue(avatar.startsWith("/files/") && certificate.startsWith("/files/") && !avatar.equals(certificate));
		assertNotNull(server.store.files.get(certificate.substring("/files/".length())));
		assertNull(server.store.smsCode(PHONE));

		// The result goes back to the login screen, which logs the new doctor in.
		assertEquals(2, shadowOf(register).getResultCode());
		Intent result = shadowOf(register).getResultIntent();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), 2, result);
		assertEquals("赵新", ((TextView) LoginActivityTest.main(login).findViewById(R.id.title_user_name)).getText().toString());
	}

	@Test
	public void wrongSmsCodeAndMissingCertificateAreRefused() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.et_regi_phone, "1390000000");
		register.findViewById(R.id.getyanzhengma).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_regi_phone, PHONE);
		register.findViewById(R.id.getyanzhengma).performClick();
		waitUntil(() -> server.store.smsCode(PHONE) != null);
		type(register, R.id.yanzhengma, "000000".equals(server.store.smsCode(PHONE)) ? "111111" : "000000");
		type(register, R.id.et_regi_name, "赵新");
		type(register, R.id.et_regi_pwd, "abcdef");
		type(register, R.id.et_regi_pwd_two, "abcdeg");
		pick(register, R.id.ll_regi_department, "外科");
		pick(register, R.id.ll_regi_clinical, "主治医师");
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
		assertTrue(!register.isFinishing());
	}
}
