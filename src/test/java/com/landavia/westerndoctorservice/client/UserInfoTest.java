/*
 * Tests UserInfoActivity, opened with a patient's cid and userType, against the server store. The
 * tests check the patient's fields and binding a device through BandleDeviceActivity and
 * BandleDeviceNextActivity. They also cover unbinding through a confirm dialog, joining VIP with a
 * chosen doctor, and starting PrivateDoctorServiceActivity. Each sub-screen is taken with next()
 * from the screen that started it, and its outcome is passed back with result(), after which the
 * info screen is checked again. stored() reads the store rows, showing what each request wrote on
 * both the patient and the device side.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.PrivateDoctorServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserInfoTest extends ClientTest {

	/** Types a device number on BandleDeviceNextActivity, opened from the bind screen. */
	private static void number(BandleDeviceActivity bind, String no) {
		// The number screen's toolbar button hands the typed number back; result() passes it to
		// the bind screen, whose doctor field then shows it.
		bind.findViewById(R.id.ll_device).performClick();
		BandleDeviceNextActivity number = next(bind, BandleDeviceNextActivity.class);
		((EditText) number.findViewById(R.id.et_device_no)).setText(no);
		function(number, R.id.info_bar);
		result(bind, number);
	}

	private UserInfoActivity open(String cid, String userType) throws Exception {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("cid", cid).putExtra("userType", userType)).setup().get();
		// The wait ends on either a filled name or a finishing screen, so an unknown patient's
		// screen also returns instead of waiting for a name that never comes.
		waitUntil(() -> text(a, R.id.uName).length() > 0 || a.isFinishing());
		return a;
	}

	@Test
	public void detailsBindAndUnbindADevice() throws Exception {
		loginSeedDoctor();
		UserInfoActivity a = open("2003", "1");
		assertEquals("陈晓", text(a, R.id.uName));
		assertEquals("男", text(a, R.id.ugender));
		assertEquals("1990-01-05", text(a, R.id.ubirthday));
		assertEquals("13900000003", text(a, R.id.umobile));
		assertEquals("设备号：", text(a, R.id.deviceNo));
		// For userType 1 the VIP button is gone; the userType 2 patient in the next test has it
		// visible.
		assertEquals(View.GONE, a.findViewById(R.id.btn_vip).getVisibility());

		a.findViewById(R.id.btn_bangding).performClick();
		BandleDeviceActivity bind = next(a, BandleDeviceActivity.class);
		assertEquals("13900000003", text(bind, R.id.account));
		assertEquals("陈晓", text(bind, R.id.name));
		// Pressing the toolbar button before a number is entered only toasts and does not leave
		// the screen.
		function(bind, R.id.info_bar);
		assertEquals("请填写设备号", ShadowToast.getTextOfLatestToast());
		number(bind, "BG0001");
		assertEquals("BG0001", text(bind, R.id.doctor));
		// BG0001 is another patient's.
		function(bind, R.id.info_bar);
		// The failed bind writes nothing: the patient's device stays empty and the bind screen
		// stays open for another number.
		waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("绑定设备失败"));
		assertEquals("", stored("patients", "id", "2003", "device"));
		assertFalse(bind.isFinishing());

		// A second number replaces the first. On success the bind screen finishes and both sides
		// are written: the patient's device and the device's customer.
		number(bind, "BG0002");
		function(bind, R.id.info_bar);
		waitUntil(bind::isFinishing);
		assertEquals("绑定设备成功", ShadowToast.getTextOfLatestToast());
		assertEquals("BG0002", stored("patients", "id", "2003", "device"));
		assertEquals("2003", stored("devices", "deviceNO", "BG0002", "customer"));
		// Passing the bind result back is what refreshes the device label on the info screen.
		result(a, bind);
		assertEquals("设备号：BG0002", text(a, R.id.deviceNo));

		// Tapping the device field asks before unbinding; confirming clears both store fields and
		// returns the label to its bare prefix.
		a.findViewById(R.id.device).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("你是否要解绑陈晓的设备?", ((TextView) prompt.findViewById(R.id.dialog_context)).getText().toString());
		prompt.findViewById(R.id.confirm).performClick();
		waitUntil(() -> text(a, R.id.deviceNo).equals("设备号："));
		assertEquals("", stored("patients", "id", "2003", "device"));
		assertEquals("", stored("devices", "deviceNO", "BG0002", "customer"));
	}

	@Test
	public void vipAndThePrivateService() throws Exception {
		loginSeedDoctor();
		UserInfoActivity a = open("2002", "2");
		assertEquals("女", text(a, R.id.ugender));
		assertEquals("设备号：BP0002", text(a, R.id.deviceNo));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_vip).getVisibility());

		a.findViewById(R.id.btn_vip).performClick();
		KaiTongVipActivity vip = next(a, KaiTongVipActivity.class);
		assertEquals("13900000002", text(vip, R.id.account));
		assertEquals("刘秀英", text(vip, R.id.name));
		// choose() picks item 1 of the doctor list; the doctor shown and the stored vip_doctor_id
		// 1002 both follow from that pick.
		choose(vip, R.id.ll_choose_doctor, 1);
		assertEquals("李华", text(vip, R.id.doctor));
		function(vip, R.id.info_bar);
		waitUntil(vip::isFinishing);
		assertEquals("开通会员成功", ShadowToast.getTextOfLatestToast());
		// Joining changes user_type from 2 to 4, and once the result is passed back the VIP button
		// is hidden.
		assertEquals("4", stored("patients", "id", "2002", "user_type"));
		assertEquals("1002", stored("patients", "id", "2002", "vip_doctor_id"));
		result(a, vip);
		assertEquals(View.GONE, a.findViewById(R.id.btn_vip).getVisibility());

		a.findViewById(R.id.start_service).performClick();
		// start_service starts PrivateDoctorServiceActivity with the patient's id as SubUserID,
		// the name, and a Type of 3.
		Intent service = shadowOf(a).getNextStartedActivity();
		assertEquals(PrivateDoctorServiceActivity.class.getName(), service.getComponent().getClassName());
		assertEquals("2002", service.getStringExtra("SubUserID"));
		assertEquals("刘秀英", service.getStringExtra("name"));
		assertEquals(3, service.getIntExtra("Type", 0));
	}

	@Test
	public void anUnknownPatientClosesTheScreen() throws Exception {
		loginSeedDoctor();
		// No patient 2005 exists in the store, so open() returns on finishing, and the no-data
		// toast is the last one shown.
		UserInfoActivity a = open("2005", "1");
		assertTrue(a.isFinishing());
		assertEquals("没有获取到数据", ShadowToast.getTextOfLatestToast());
	}

}
