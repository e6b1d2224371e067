package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceActivityTest extends ServerTest {

	/** The terms screen as the right menu's 开通私人医生 opens it. */
	private ServiceActivity open() throws Exception {
		loginSeedDoctor();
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
		JsonObject d = server.store.find("doctors", "id", "1001");
		d.addProperty("type", "2");
		d.addProperty("is_private", "");
		ServiceActivity a = open();
		assertEquals(LandaviaApi.readservice, shadowOf((WebView) a.findViewById(R.id.xlwebview)).getLastLoadedUrl());
		assertTrue("loading", ShadowDialog.getLatestDialog().isShowing());
		Button sure = a.findViewById(R.id.btn_sure);
		assertEquals("升级为私人医生", sure.getText().toString());
		((CheckBox) a.findViewById(R.id.cb_sure)).setChecked(true);
		sure.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.confirm).performClick();
		waitUntil(() -> "3".equals(User.getInstance().getUserInfoModel().getType()));
		assertEquals("0", d.get("is_private").getAsString());
		sure.performClick();
		assertEquals("私人医生审核中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPrivateDoctorCannotApplyAgain() throws Exception {
		ServiceActivity a = open();
		Button sure = a.findViewById(R.id.btn_sure);
		assertEquals("您已经是私人医生", sure.getText().toString());
		assertFalse(sure.isClickable());
		assertFalse(a.findViewById(R.id.cb_sure).isClickable());
	}
}
