package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.main.PrivateDoctorServiceActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserInfoTest extends ServerTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the toolbar's function button. */
	static void function(Activity a, int barId) {
		((ToolBar) a.findViewById(barId)).getChildAt(2).performClick();
	}

	/** Starts the intent the activity started last, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private UserInfoActivity open(String cid, String userType) throws Exception {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("cid", cid).putExtra("userType", userType)).setup().get();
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
		assertEquals(View.GONE, a.findViewById(R.id.btn_vip).getVisibility());

		a.findViewById(R.id.btn_bangding).performClick();
		BandleDeviceActivity bind = next(a, BandleDeviceActivity.class);
		assertEquals("13900000003", text(bind, R.id.account));
		assertEquals("陈晓", text(bind, R.id.name));
		function(bind, R.id.info_bar);
		assertEquals("请填写设备号", ShadowToast.getTextOfLatestToast());
		bind.findViewById(R.id.ll_device).performClick();
		BandleDeviceNextActivity number = next(bind, BandleDeviceNextActivity.class);
		((EditText) number.findViewById(R.id.et_device_no)).setText("BG0001");
		function(number, R.id.info_bar);
		shadowOf(bind).receiveResult(new Intent(bind, BandleDeviceNextActivity.class), shadowOf(number).getResultCode(),
				shadowOf(number).getResultIntent());
		assertEquals("BG0001", text(bind, R.id.doctor));
		// BG0001 is another patient's.
		function(bind, R.id.info_bar);
		waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("绑定设备失败"));
		assertEquals("", server.store.find("patients", "id", "2003").get("device").getAsString());
		assertFalse(bind.isFinishing());

		bind.findViewById(R.id.ll_device).performClick();
		number = next(bind, BandleDeviceNextActivity.class);
		((EditText) number.findViewById(R.id.et_device_no)).setText("BG0002");
		function(number, R.id.info_bar);
		shadowOf(bind).receiveResult(new Intent(bind, BandleDeviceNextActivity.class), Activity.RESULT_OK,
				shadowOf(number).getResultIntent());
		function(bind, R.id.info_bar);
		waitUntil(bind::isFinishing);
		assertEquals("绑定设备成功", ShadowToast.getTextOfLatestToast());
		assertEquals("BG0002", server.store.find("patients", "id", "2003").get("device").getAsString());
		assertEquals("2003", server.store.find("devices", "deviceNO", "BG0002").get("customer").getAsString());
		shadowOf(a).receiveResult(new Intent(a, BandleDeviceActivity.class), shadowOf(bind).getResultCode(),
				shadowOf(bind).getResultIntent());
		assertEquals("设备号：BG0002", text(a, R.id.deviceNo));

		a.findViewById(R.id.device).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("你是否要解绑陈晓的设备?", ((TextView) prompt.findViewById(R.id.dialog_context)).getText().toString());
		prompt.findViewById(R.id.confirm).performClick();
		waitUntil(() -> text(a, R.id.deviceNo).equals("设备号："));
		assertEquals("", server.store.find("patients", "id", "2003").get("device").getAsString());
		assertEquals("", server.store.find("devices", "deviceNO", "BG0002").get("customer").getAsString());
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
		vip.findViewById(R.id.ll_choose_doctor).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cancel) != null);
		ListView doctors = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(2, doctors.getAdapter().getCount());
		doctors.performItemClick(null, 1, 0);
		assertEquals("李华", text(vip, R.id.doctor));
		function(vip, R.id.info_bar);
		waitUntil(vip::isFinishing);
		assertEquals("开通会员成功", ShadowToast.getTextOfLatestToast());
		assertEquals("4", server.store.find("patients", "id", "2002").get("user_type").getAsString());
		shadowOf(a).receiveResult(new Intent(a, KaiTongVipActivity.class), shadowOf(vip).getResultCode(), null);
		assertEquals(View.GONE, a.findViewById(R.id.btn_vip).getVisibility());

		a.findViewById(R.id.start_service).performClick();
		Intent service = shadowOf(a).getNextStartedActivity();
		assertEquals(PrivateDoctorServiceActivity.class.getName(), service.getComponent().getClassName());
		assertEquals("2002", service.getStringExtra("SubUserID"));
		assertEquals("刘秀英", service.getStringExtra("name"));
		assertEquals(3, service.getIntExtra("Type", 0));
	}

	@Test
	public void anUnknownPatientClosesTheScreen() throws Exception {
		loginSeedDoctor();
		UserInfoActivity a = open("2005", "1");
		assertTrue(a.isFinishing());
		assertEquals("没有获取到数据", ShadowToast.getTextOfLatestToast());
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
