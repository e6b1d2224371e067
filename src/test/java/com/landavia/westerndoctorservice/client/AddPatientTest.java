/*
 * Adds each kind of patient from the patient list's menu and checks both what the server stores
 * and the patient count in the list's title. Each form is filled field by field, with enter() for
 * the editor screens and choose() for the picker dialogs, and is saved with the toolbar button.
 * The form's result is then handed back to the list so that it reloads. Saving while a field is
 * still missing only toasts, and a refusal from the server leaves the form open for another try.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AddPatientTest extends ClientTest {

	/**
	 * Logs in the seeded doctor and opens the patient list with an empty intent.
	 */
	private UserListViewActivity list() throws Exception {
		loginSeedDoctor();
		return Robolectric.buildActivity(UserListViewActivity.class, new Intent()).setup().get();
	}

	/**
	 * Opens the list's toolbar menu popup, taps the entry and checks that the popup has closed. It
	 * then starts the form the list launched and fails if that form is not of type.
	 */
	private static Activity fromMenu(UserListViewActivity list, int entry, Class<? extends Activity> type) {
		function(list, R.id.info_bar);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(entry).performClick();
		assertFalse(popup.isShowing());
		return next(list, type);
	}

	@Test
	public void aVipPatientAddedShowsInTheVipTab() throws Exception {
		UserListViewActivity list = list();
		TextView title = title(list);
		Activity form = fromMenu(list, R.id.open_vip, UserVIPAddActivity.class);
		// Saving the untouched form is refused with a toast.
		function(form, R.id.toolbar);
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		// enter returns the editor's pre-fill, which is empty on first use. The seven-digit number
		// is refused with a toast.
		assertEquals("", enter(form, R.id.id_update, "1391111"));
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		enter(form, R.id.id_update, "13911112222");
		assertEquals("13911112222", text(form, R.id.tel_text));
		enter(form, R.id.name_update, "周小");
		// Items are picked by position in the dialog's list. Item 1 is shown as the second sex
		// option and stored as gender "2"; in the target test, item 0 is stored as "1".
		choose(form, R.id.sex_update, 1);
		assertEquals("女", text(form, R.id.sex_text));
		choose(form, R.id.doctor_update, 0);
		assertEquals("王明", text(form, R.id.doctor_text));
		enter(form, R.id.devicesn_update, "BG0003");
		// Reopening the device field pre-fills the value entered before, which is then replaced.
		assertEquals("BG0003", enter(form, R.id.devicesn_update, "BG0004"));
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		JsonObject p = server.store.find("patients", "phone_tel", "13911112222");
		assertEquals("周小", p.get("real_name").getAsString());
		// The user_type stored depends on the form: 4 for this one, 3 for the target form and 1
		// for the register form.
		assertEquals("4", p.get("user_type").getAsString());
		assertEquals("2", p.get("gender").getAsString());
		assertEquals("BG0004", p.get("device").getAsString());

		result(list, form);
		// A count of 2 is the new patient plus the one of this type already in the store.
		shows(title, "会员用户(2)");
	}

	@Test
	public void aTargetPatientWithItsAgeShowsInTheTargetTab() throws Exception {
		UserListViewActivity list = list();
		TextView title = title(list);
		Activity form = fromMenu(list, R.id.open_target, UserTargetAddActivity.class);
		enter(form, R.id.name_update, "吴芳");
		enter(form, R.id.tel_update, "13922223333");
		enter(form, R.id.age_update, "45");
		function(form, R.id.toolbar);
		// Every field except sex has been entered, so the save is refused until sex is chosen.
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		choose(form, R.id.sex_update, 0);
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		JsonObject p = server.store.find("patients", "phone_tel", "13922223333");
		assertEquals("45", p.get("age").getAsString());
		assertEquals("3", p.get("user_type").getAsString());
		assertEquals("1", p.get("gender").getAsString());

		result(list, form);
		shows(title, "目标用户(2)");
		assertEquals(R.id.radio_experience, ((android.widget.RadioGroup) list.findViewById(R.id.radiogroup_list)).getCheckedRadioButtonId());
	}

	@Test
	public void registerAndDevicePatientsAndARefusedPhone() throws Exception {
		UserListViewActivity list = list();
		TextView title = title(list);
		// The first save, with account 13900000001 and no phone, is refused by the server. The
		// form stays open and toasts the network-failure text.
		Activity form = fromMenu(list, R.id.open_regi, UserRegisterAddActivity.class);
		enter(form, R.id.id_update, "13900000001");
		enter(form, R.id.name_update, "重名");
		function(form, R.id.toolbar);
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		choose(form, R.id.sex_update, 0);
		function(form, R.id.toolbar);
		waitUntil(() -> "添加失败,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		enter(form, R.id.tel_update, "13933334444");
		// An account entered after the phone leaves the phone as it is.
		enter(form, R.id.id_update, "13933335555");
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		// The new row is found by the phone entered. It holds user_type 1 and the account that was
		// entered last.
		assertEquals("1", stored("patients", "phone_tel", "13933334444", "user_type"));
		assertEquals("13933335555", stored("patients", "phone_tel", "13933334444", "account"));
		result(list, form);
		shows(title, "注册用户(2)");

		// The device form never chooses a sex, so gender is stored as "0". The device row's
		// customer then points at the new patient's id.
		form = fromMenu(list, R.id.open_device, UserDeviceAddActivity.class);
		enter(form, R.id.id_update, "13944445555");
		enter(form, R.id.name_update, "郑伟");
		enter(form, R.id.device_update, "BG0003");
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		assertEquals("0", stored("patients", "phone_tel", "13944445555", "gender"));
		assertEquals(stored("patients", "phone_tel", "13944445555", "id"),
				stored("devices", "deviceNO", "BG0003", "customer"));
		result(list, form);
		shows(title, "设备用户(2)");
	}
}
