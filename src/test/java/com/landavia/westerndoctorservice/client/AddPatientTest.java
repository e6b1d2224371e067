package com.landavia.westerndoctorservice.client;

import static com.landavia.westerndoctorservice.client.UserInfoTest.find;
import static com.landavia.westerndoctorservice.client.UserInfoTest.function;
import static com.landavia.westerndoctorservice.client.UserInfoTest.next;
import static com.landavia.westerndoctorservice.client.UserInfoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddPatientTest extends ServerTest {

	/** Opens a field's editor from the add screen, types the value and confirms; returns the pre-fill. */
	static String enter(Activity form, int row, String value) throws Exception {
		form.findViewById(row).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		EditText edit = (EditText) editor.findViewById(R.id.update_mobile_xiu);
		String prefill = edit.getText().toString();
		edit.setText(value);
		function(editor, R.id.update_bar);
		if (editor.isFinishing()) {
			shadowOf(form).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		}
		return prefill;
	}

	static void choose(Activity form, int row, int item) throws Exception {
		form.findViewById(row).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cancel) != null);
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, item, 0);
	}

	private UserListViewActivity list() throws Exception {
		loginSeedDoctor();
		return Robolectric.buildActivity(UserListViewActivity.class, new Intent()).setup().get();
	}

	private static Activity fromMenu(UserListViewActivity list, int entry, Class<? extends Activity> type) {
		function(list, R.id.info_bar);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(entry).performClick();
		assertFalse(popup.isShowing());
		return next(list, type);
	}

	private static void returnTo(UserListViewActivity list, Activity form) {
		shadowOf(list).receiveResult(new Intent(list, form.getClass()), shadowOf(form).getResultCode(),
				shadowOf(form).getResultIntent());
	}

	@Test
	public void aVipPatientAddedShowsInTheVipTab() throws Exception {
		UserListViewActivity list = list();
		TextView title = (TextView) ((ToolBar) list.findViewById(R.id.info_bar)).getChildAt(1);
		Activity form = fromMenu(list, R.id.open_vip, UserVIPAddActivity.class);
		function(form, R.id.toolbar);
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		assertEquals("", enter(form, R.id.id_update, "1391111"));
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		enter(form, R.id.id_update, "13911112222");
		assertEquals("13911112222", text(form, R.id.tel_text));
		enter(form, R.id.name_update, "周小");
		choose(form, R.id.sex_update, 1);
		assertEquals("女", text(form, R.id.sex_text));
		choose(form, R.id.doctor_update, 0);
		assertEquals("王明", text(form, R.id.doctor_text));
		enter(form, R.id.devicesn_update, "BG0003");
		assertEquals("BG0003", enter(form, R.id.devicesn_update, "BG0004"));
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		JsonObject p = server.store.find("patients", "phone_tel", "13911112222");
		assertEquals("周小", p.get("real_name").getAsString());
		assertEquals("4", p.get("user_type").getAsString());
		assertEquals("2", p.get("gender").getAsString());
		assertEquals("BG0004", p.get("device").getAsString());

		returnTo(list, form);
		waitUntil(() -> title.getText().toString().equals("会员用户(2)"));
	}

	@Test
	public void aTargetPatientWithItsAgeShowsInTheTargetTab() throws Exception {
		UserListViewActivity list = list();
		TextView title = (TextView) ((ToolBar) list.findViewById(R.id.info_bar)).getChildAt(1);
		Activity form = fromMenu(list, R.id.open_target, UserTargetAddActivity.class);
		enter(form, R.id.name_update, "吴芳");
		enter(form, R.id.tel_update, "13922223333");
		enter(form, R.id.age_update, "45");
		function(form, R.id.toolbar);
		assertEquals("请输入要修改的数据", ShadowToast.getTextOfLatestToast());
		choose(form, R.id.sex_update, 0);
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		JsonObject p = server.store.find("patients", "phone_tel", "13922223333");
		assertEquals("45", p.get("age").getAsString());
		assertEquals("3", p.get("user_type").getAsString());
		assertEquals("1", p.get("gender").getAsString());

		returnTo(list, form);
		waitUntil(() -> title.getText().toString().equals("目标用户(2)"));
		assertEquals(R.id.radio_experience, ((android.widget.RadioGroup) list.findViewById(R.id.radiogroup_list)).getCheckedRadioButtonId());
	}

	@Test
	public void registerAndDevicePatientsAndARefusedPhone() throws Exception {
		UserListViewActivity list = list();
		TextView title = (TextView) ((ToolBar) list.findViewById(R.id.info_bar)).getChildAt(1);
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
		enter(form, R.id.id_update, "13933334444");
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		assertEquals("1", server.store.find("patients", "phone_tel", "13933334444").get("user_type").getAsString());
		returnTo(list, form);
		waitUntil(() -> title.getText().toString().equals("注册用户(2)"));

		form = fromMenu(list, R.id.open_device, UserDeviceAddActivity.class);
		enter(form, R.id.id_update, "13944445555");
		enter(form, R.id.name_update, "郑伟");
		enter(form, R.id.device_update, "BG0003");
		function(form, R.id.toolbar);
		waitUntil(form::isFinishing);
		assertEquals("0", server.store.find("patients", "phone_tel", "13944445555").get("gender").getAsString());
		assertEquals(server.store.find("patients", "phone_tel", "13944445555").get("id").getAsString(),
				server.store.find("devices", "deviceNO", "BG0003").get("customer").getAsString());
		returnTo(list, form);
		waitUntil(() -> title.getText().toString().equals("设备用户(2)"));
	}
}
