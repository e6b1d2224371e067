/*
 * Tests ServiceActivity, the private-doctor application reached from the right menu's open_doc,
 * together with the UpdateAdvice form. The button text and the result of tapping it depend on the
 * doctor's type, is_private and isEnable in the server store. Those fields are edited before
 * open(), which clears User's cached info, builds MainActivity, waits for the info to be reloaded,
 * and follows the right menu to ServiceActivity.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.login.LoginActivityTest;
import com.landavia.westerndoctorservice.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The private-doctor application from the right menu, its review gate, and the advice form. */
public class ServiceActivityTest extends ServerTest {

	/** The terms screen as the right menu's 开通私人医生 opens it. */
	private ServiceActivity open() throws Exception {
		loginSeedDoctor();
		// Clearing the cached info makes the wait below see the info loaded for this doctor.
		// open_doc starts nothing until that info is present.
		User.getInstance().setUserInfoModel(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> User.getInstance().getUserInfoModel() != null);
		settle();
		main.findViewById(R.id.title_bar_right_menu).performClick();
		main.findViewById(R.id.open_doc).performClick();
		Intent in = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ServiceActivity.class, in).setup().get();
	}

	@Test
	public void anOrdinaryDoctorReadsTheTermsAndApplies() throws Exception {
		// Doctor 1001 is edited before open(), so the loaded info describes a doctor of type "2"
		// with an empty is_private.
		JsonObject d = server.store.find("doctors", "id", "1001");
		d.addProperty("type", "2");
		d.addProperty("is_private", "");
		ServiceActivity a = open();
		assertEquals(LandaviaApi.readservice, shadowOf((WebView) a.findViewById(R.id.xlwebview)).getLastLoadedUrl());
		// A loading dialog stays up while the terms page loads.
		assertTrue("loading", ShadowDialog.getLatestDialog().isShowing());
		Button sure = a.findViewById(R.id.btn_sure);
		assertEquals("升级为私人医生", sure.getText().toString());
		((CheckBox) a.findViewById(R.id.cb_sure)).setChecked(true);
		sure.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.confirm).performClick();
		// The server turns the type into "3" and is_private into "0". A second tap then only
		// toasts that the review is pending.
		waitUntil(() -> "3".equals(User.getInstance().getUserInfoModel().getType()));
		assertEquals("0", d.get("is_private").getAsString());
		sure.performClick();
		assertEquals("私人医生审核中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGivenPageIsShownInsteadOfTheTerms() throws Exception {
		loginSeedDoctor();
		MainActivityTest.open();
		// A url extra replaces the terms page with the given page.
		ServiceActivity a = Robolectric.buildActivity(ServiceActivity.class,
				new Intent().putExtra("url", LandaviaApi.SCOUNTER)).setup().get();
		assertEquals(LandaviaApi.SCOUNTER, shadowOf((WebView) a.findViewById(R.id.xlwebview)).getLastLoadedUrl());
	}

	@Test
	public void aPrivateDoctorCannotApplyAgain() throws Exception {
		// The seed doctor is left unchanged and is already private, so neither the button nor the
		// box can be clicked.
		ServiceActivity a = open();
		Button sure = a.findViewById(R.id.btn_sure);
		assertEquals("您已经是私人医生", sure.getText().toString());
		assertFalse(sure.isClickable());
		assertFalse(a.findViewById(R.id.cb_sure).isClickable());
	}

	private JsonObject doctor2() {
		return server.store.find("doctors", "id", "1002");
	}

	@Test
	public void doctorUnderReviewCannotApply() throws Exception {
		// isEnable "0" on doctor 1002 blocks the application. The toast appears, nothing starts,
		// and the type stays "2".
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
		// Dialog 15 is shown while the request runs and is removed once the answer arrives.
		assertTrue(shadowOf(advice).getDialogById(15).isShowing());
		waitUntil(() -> shadowOf(advice).getDialogById(15) == null);
		assertFalse(advice.isFinishing());
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
		((EditText) advice.findViewById(R.id.update_advice)).setText("少盐少油，每天测血压。");
		advice.findViewById(R.id.sub_advice).performClick();
		waitUntil(advice::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());
		// Only the accepted submission adds a suggest for the patient.
		assertEquals(before + 1, server.store.where("suggests", "cid", "2001").size());
	}
}
