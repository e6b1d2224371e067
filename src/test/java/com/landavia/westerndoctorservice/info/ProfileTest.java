package com.landavia.westerndoctorservice.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.login.RegisterActivityTest;
import com.landavia.westerndoctorservice.main.MainActivity;
import com.landavia.westerndoctorservice.main.MainActivityTest;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The profile job: each field's edit reaches the server and shows after a reload; the pictures. */
public class ProfileTest extends ServerTest {

	private JsonObject doctor() {
		return server.store.find("doctors", "id", "1001");
	}

	/** The profile screen as the right menu opens it. */
	private UpdateInfoInfoActivity open() throws Exception {
		loginSeedDoctor();
		MainActivity main = MainActivityTest.open();
		main.resideMenu.findViewById(R.id.hpersonal_data_button).performClick();
		return Robolectric.buildActivity(UpdateInfoInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types the value in the text editor the row opens and confirms it. */
	private static UpdateUserInfoActivity edit(Intent intent, String value) {
		UpdateUserInfoActivity editor = Robolectric.buildActivity(UpdateUserInfoActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.update_mobile_xiu)).setText(value);
		((ToolBar) editor.findViewById(R.id.update_bar)).getChildAt(2).performClick();
		return editor;
	}

	private void editRow(final UpdateInfoInfoActivity info, int row, String type, String value, final int shown)
			throws Exception {
		info.findViewById(row).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(type, intent.getStringExtra("type"));
		final UpdateUserInfoActivity editor = edit(intent, value);
		waitUntil(editor::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		shadowOf(info).receiveResult(intent, shadowOf(editor).getResultCode(), null);
		waitUntil(() -> value.equals(text(info, shown)));
	}

	@Test
	public void textFieldsReachTheServerAndShowAfterReload() throws Exception {
		UpdateInfoInfoActivity info = open();
		assertEquals("王明", text(info, R.id.name_message));
		editRow(info, R.id.user_name_update, "4", "王小明", R.id.name_message);
		editRow(info, R.id.good_layout_info, "2", "冠心病", R.id.good_at_message);
		editRow(info, R.id.introduction_layout_info, "3", "内分泌科医生。\n二十年。", R.id.Introduction_message);
		assertEquals("王小明", doctor().get("userName").getAsString());
		assertEquals("冠心病", doctor().get("goodAtField").getAsString());
		assertEquals("内分泌科医生。\n二十年。", doctor().get("introduction").getAsString());
		assertEquals("王小明", text(info, R.id.name_update_text));
	}

	@Test
	public void pickedFieldsReachTheServerAndShowAfterReload() throws Exception {
		UpdateInfoInfoActivity info = open();
		RegisterActivityTest.pick(info, R.id.de_layout_info, "外科");
		RegisterActivityTest.pick(info, R.id.mobile_layout_info, "主治医师");
		RegisterActivityTest.pick(info, R.id.worker_code, "否");
		info.findViewById(R.id.hospital_layout_info).performClick();
		Intent select = shadowOf(info).getNextStartedActivity();
		shadowOf(info).receiveResult(select, Activity.RESULT_OK,
				new Intent().putExtra("hospital_name", "东城社区卫生服务中心").putExtra("hospital_id", "2"));
		waitUntil(() -> "2".equals(doctor().get("hospital_id").getAsString()));
		waitUntil(() -> "0".equals(doctor().get("is_order").getAsString()));
		assertEquals("2", doctor().get("dept_id").getAsString());
		assertEquals("3", doctor().get("clinical_id").getAsString());

		// Back on the main screen the profile is loaded again; the screen opened anew shows it.
		MainActivity main = MainActivityTest.open();
		main.resideMenu.findViewById(R.id.hpersonal_data_button).performClick();
		info = Robolectric.buildActivity(UpdateInfoInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("外科", text(info, R.id.category_message));
		assertEquals("主治医师", text(info, R.id.worker_message));
		assertEquals("东城社区卫生服务中心", text(info, R.id.hospital_message));
		assertEquals("否", text(info, R.id.certificate_message));
	}

	@Test
	public void avatarAndCertificateAreUploaded() throws Exception {
		UpdateInfoInfoActivity info = open();
		final String avatar = doctor().get("avatar").getAsString();
		final String certificate = doctor().get("certifi").getAsString();
		RegisterActivityTest.picture(info, R.id.Filedata, Color.GREEN);
		waitUntil(() -> !avatar.equals(doctor().get("avatar").getAsString()));
		RegisterActivityTest.picture(info, R.id.qualification_icon, Color.YELLOW);
		waitUntil(() -> !certificate.equals(doctor().get("certifi").getAsString()));
		assertEquals("已选择", text(info, R.id.certificate_message));
		byte[] a = server.store.files.get(doctor().get("avatar").getAsString().substring("/files/".length()));
		byte[] c = server.store.files.get(doctor().get("certifi").getAsString().substring("/files/".length()));
		assertTrue(a.length > 0 && c.length > 0);
		assertFalse(Arrays.equals(a, c));
		assertEquals(avatar, "/files/d1.png");
	}

	@Test
	public void badValuesAreRefused() throws Exception {
		UpdateInfoInfoActivity info = open();
		info.findViewById(R.id.user_name_update).performClick();
		UpdateUserInfoActivity editor = edit(shadowOf(info).getNextStartedActivity(), "  ");
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		Intent phone = new Intent().putExtra("type", "1").putExtra("title", "手机号码").putExtra("value", DOCTOR_PHONE);
		edit(phone, "1380000000");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		final UpdateUserInfoActivity taken = edit(phone, "13800000002");
		waitUntil(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(taken.isFinishing());
		assertEquals(DOCTOR_PHONE, doctor().get("phone").getAsString());
		assertNotEquals("", doctor().get("userName").getAsString());
	}
}
