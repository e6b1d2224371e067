/*
 * Exercises the doctor's profile screen end to end: the seed doctor logs in, the main screen's
 * side menu opens UpdateInfoInfoActivity, and each change is checked both in the server's record
 * for doctor 1001 and on screen. Text rows go through UpdateUserInfoActivity, whose result the
 * test hands back to the profile screen with returnResult. Picked rows and pictures reuse the pick
 * and picture helpers of RegisterActivityTest. Stored values and views are read with waitUntil
 * rather than asserted at once, because the writes finish after the click returns.
 */
package com.landavia.westerndoctorservice.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.*;

import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.westerndoctorservice.*;
import com.landavia.westerndoctorservice.login.RegisterActivityTest;
import com.landavia.westerndoctorservice.main.*;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile job. */
public class ProfileTest extends ServerTest {

	/**
	 * Reads one field of doctor 1001 straight from the server store as a string, so a test can
	 * compare what was typed with what the server kept.
	 */
	private String stored(String key) {
		return server.store.find("doctors", "id", "1001").get(key).getAsString();
	}

	private UpdateInfoInfoActivity open() throws Exception {
		loginSeedDoctor();
		MainActivity main = MainActivityTest.open();
		main.resideMenu.findViewById(R.id.hpersonal_data_button).performClick();
		// Started activities are not launched by Robolectric, so the intent the menu click queued
		// is taken and built into a live, set-up activity.
		return Robolectric.buildActivity(UpdateInfoInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the editor's single text field and presses the toolbar's third child to submit; the
	 * editor is returned whether or not it finished, so callers can wait on or check isFinishing.
	 */
	private static UpdateUserInfoActivity edit(Intent intent, String value) {
		UpdateUserInfoActivity editor = Robolectric.buildActivity(UpdateUserInfoActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.update_mobile_xiu)).setText(value);
		((ToolBar) editor.findViewById(R.id.update_bar)).getChildAt(2).performClick();
		return editor;
	}

	/**
	 * Edits one text row: opens its editor from the intent the row click queued, saves value,
	 * waits for the editor to close with the success toast, returns the editor's result code to
	 * the profile screen, then checks the stored key and the shown view.
	 */
	private void editRow(final UpdateInfoInfoActivity info, int row, String value, final int shown,
			String key) throws Exception {
		info.findViewById(row).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		final UpdateUserInfoActivity editor = edit(intent, value);
		waitUntil(editor::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The result goes back with the same intent that started the editor, so the profile screen
		// sees the request it made.
		returnResult(info, intent, shadowOf(editor).getResultCode(), null);
		assertEquals(value, stored(key));
		// The shown text can lag the stored value, so this polls until the view matches.
		waitUntil(() -> value.equals(text(info, shown)));
	}

	@Test
	public void textFieldsReachTheServerAndShowAfterReload() throws Exception {
		UpdateInfoInfoActivity info = open();
		editRow(info, R.id.user_name_update, "王小明", R.id.name_message, "userName");
		editRow(info, R.id.good_layout_info, "冠心病", R.id.good_at_message, "goodAtField");
		editRow(info, R.id.introduction_layout_info, "内分泌科医生。\n二十年。", R.id.Introduction_message, "introduction");
		// The name also appears in a second view, which must show the new value too.
		assertEquals("王小明", text(info, R.id.name_update_text));
	}

	@Test
	public void pickedFieldsReachTheServerAndShowAfterReload() throws Exception {
		UpdateInfoInfoActivity info = open();
		// Each pick selects a list entry by its visible title; the server keeps ids, asserted
		// below as dept 2 and clinical 3 for these titles.
		RegisterActivityTest.pick(info, R.id.de_layout_info, "外科");
		RegisterActivityTest.pick(info, R.id.mobile_layout_info, "主治医师");
		RegisterActivityTest.pick(info, R.id.worker_code, "否");
		info.findViewById(R.id.hospital_layout_info).performClick();
		Intent select = shadowOf(info).getNextStartedActivity();
		// -1 is Activity.RESULT_OK; the extras carry the hospital name and id the profile screen
		// reads from the result.
		returnResult(info, select, -1,
				new Intent().putExtra("hospital_name", "东城社区卫生服务中心").putExtra("hospital_id", "2"));
		// The last two changes are awaited first; once they are stored, the earlier department and
		// clinical picks are asserted outright.
		waitUntil(() -> "2".equals(stored("hospital_id")));
		waitUntil(() -> "0".equals(stored("is_order")));
		assertEquals("2", stored("dept_id"));
		assertEquals("3", stored("clinical_id"));

		// Back on the main screen the profile is loaded again; the screen opened anew shows it.
		MainActivity main = MainActivityTest.open();
		main.resideMenu.findViewById(R.id.hpersonal_data_button).performClick();
		info = Robolectric.buildActivity(UpdateInfoInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Idles the main looper so work posted while the profile loads has run before the views
		// are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("外科", text(info, R.id.category_message));
		assertEquals("主治医师", text(info, R.id.worker_message));
		assertEquals("东城社区卫生服务中心", text(info, R.id.hospital_message));
		assertEquals("否", text(info, R.id.certificate_message));
	}

	@Test
	public void aListClosedWithoutAChoiceLeavesTheNextRowItsOwnList() throws Exception {
		UpdateInfoInfoActivity info = open();
		info.findViewById(R.id.worker_code).performClick();
		ShadowDialog.getLatestDialog().cancel();
		RegisterActivityTest.pick(info, R.id.de_layout_info, "外科");
		waitUntil(() -> "2".equals(stored("dept_id")));
		assertEquals("外科", text(info, R.id.category_message));
	}

	@Test
	public void avatarAndCertificateAreUploaded() throws Exception {
		UpdateInfoInfoActivity info = open();
		// The current avatar and certificate paths are kept so each wait ends only once the server
		// holds a new one.
		final String avatar = stored("avatar");
		final String certificate = stored("certifi");
		RegisterActivityTest.picture(info, R.id.Filedata, Color.GREEN);
		waitUntil(() -> !avatar.equals(stored("avatar")));
		RegisterActivityTest.picture(info, R.id.qualification_icon, Color.YELLOW);
		waitUntil(() -> !certificate.equals(stored("certifi")));
		assertEquals("已选择", text(info, R.id.certificate_message));
		// Stored paths begin with a 7-character prefix before the file key, so substring(7)
		// fetches the uploaded bytes; the green and yellow pictures must not have been stored as
		// the same content.
		assertFalse(Arrays.equals(server.store.files.get(stored("avatar").substring(7)),
				server.store.files.get(stored("certifi").substring(7))));
	}

	@Test
	public void badValuesAreRefused() throws Exception {
		UpdateInfoInfoActivity info = open();
		info.findViewById(R.id.user_name_update).performClick();
		// A blank value is refused on the device: the prompt toast is checked with no wait and the
		// editor stays open.
		UpdateUserInfoActivity editor = edit(shadowOf(info).getNextStartedActivity(), "  ");
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		// Builds the editor intent directly as type 1 with the doctor's current phone; the server
		// refuses the new number, so the editor stays open and the stored phone is unchanged.
		Intent phone = new Intent().putExtra("type", "1").putExtra("title", "手机号码").putExtra("value", DOCTOR_PHONE);
		final UpdateUserInfoActivity taken = edit(phone, "13800000002");
		waitUntil(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(taken.isFinishing());
		assertEquals(DOCTOR_PHONE, stored("phone"));

		// a name the server never got stays out of the profile
		String name = User.getInstance().getUserInfoModel().getUserName();
		Intent rename = new Intent().putExtra("type", "4").putExtra("title", "姓名修改").putExtra("value", name);
		// Points the app at port 1 on localhost, where nothing listens, so the rename request
		// fails with the network message.
		System.setProperty("landavia.server", "127.0.0.1:1");
		final UpdateUserInfoActivity lost = edit(rename, "王小明");
		waitUntil(() -> NetworkHttp.MSG_NETWORK.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(lost.isFinishing());
		// The in-memory user keeps its old name, since the change never reached the server.
		assertEquals(name, User.getInstance().getUserInfoModel().getUserName());
	}
}
