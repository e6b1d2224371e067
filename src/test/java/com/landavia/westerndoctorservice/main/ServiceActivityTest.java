package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.widget.*;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.*;
import com.landavia.westerndoctorservice.login.LoginActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** The private-doctor application and the advice form. */
public class ServiceActivityTest extends ServerTest {

	private JsonObject doctor2() {
		return server.store.find("doctors", "id", "1002");
	}

	@Test
	public void registeredDoctorAppliesForPrivateDoctor() throws Exception {
		MainActivity main = LoginActivityTest.main(LoginActivityTest.typeAndLogin("13800000002", "654321"));
		main.resideMenu.findViewById(R.id.open_doc).performClick();
		ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		final Button sure = (Button) service.findViewById(R.id.btn_sure);
		assertEquals("升级为私人医生", sure.getText().toString());
		((CheckBox) service.findViewById(R.id.cb_sure)).setChecked(true);
		sure.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.confirm).performClick();
		waitUntil(() -> "您已经是私人医生".equals(sure.getText().toString()));
		assertEquals("3", doctor2().get("type").getAsString());
		assertEquals("0", doctor2().get("is_private").getAsString());
		assertFalse(sure.isClickable());
	}

	@Test
	public void doctorUnderReviewCannotApply() throws Exception {
		doctor2().addProperty("isEnable", "0");
		MainActivity main = LoginActivityTest.main(LoginActivityTest.typeAndLogin("13800000002", "654321"));
		main.resideMenu.findViewById(R.id.open_doc).performClick();
		assertEquals("注册医生审核中，不能申请私人医生", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("2", doctor2().get("type").getAsString());
	}

	@Test
	public void adviceFormSendsTheText() throws Exception {
		loginSeedDoctor();
		final int before = server.store.where("suggests", "cid", "2001").size();
		final UpdateAdvice advice = Robolectric.buildActivity(UpdateAdvice.class,
				new Intent().putExtra("SubUserID", "2001")).setup().get();
		// blank advice is refused by the server: the wait dialog goes and the form stays
		((EditText) advice.findViewById(R.id.update_advice)).setText("   ");
		advice.findViewById(R.id.sub_advice).performClick();
		assertTrue(shadowOf(advice).getDialogById(15).isShowing());
		waitUntil(() -> shadowOf(advice).getDialogById(15) == null);
		assertFalse(advice.isFinishing());
		((EditText) advice.findViewById(R.id.update_advice)).setText("少盐少油，每天测血压。");
		advice.findViewById(R.id.sub_advice).performClick();
		waitUntil(advice::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());
		assertEquals(before + 1, server.store.where("suggests", "cid", "2001").size());
	}
}
