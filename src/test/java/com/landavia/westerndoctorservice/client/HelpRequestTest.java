/*
 * Sends a help request from HelpActivity's toolbar button and checks the server's services table.
 * An empty message only toasts and keeps the screen open. A filled one is stored for the help desk
 * under cid 0 with the doctor's id, and the screen closes with a success toast. With a stale token
 * the screen also closes, but with the system-error toast.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.User;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** client.HelpActivity: nothing in the app starts it, so it opens from its own intent. */
public class HelpRequestTest extends ClientTest {

	@Test
	public void aHelpRequestReachesTheHelpDesk() throws Exception {
		loginSeedDoctor();
		HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
		function(a, R.id.help_bar);
		assertEquals("请输入咨询信息!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.et_help)).setText("血糖仪无法开机");
		function(a, R.id.help_bar);
		waitUntil(a::isFinishing);
		assertEquals("信息发送成功,稍后客服联系您!", ShadowToast.getTextOfLatestToast());
		List<JsonObject> desk = server.store.where("services", "cid", "0");
		// The last matching row is the one just sent, since the store may already hold rows with
		// cid 0.
		JsonObject sent = desk.get(desk.size() - 1);
		assertEquals("血糖仪无法开机", sent.get("content").getAsString());
		assertEquals("1001", sent.get("doctor_id").getAsString());
	}

	@Test
	public void aRefusedRequestSaysSoAndCloses() throws Exception {
		loginSeedDoctor();
		User.getInstance().setToken("stale");
		HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_help)).setText("你好");
		function(a, R.id.help_bar);
		waitUntil(a::isFinishing);
		assertEquals("系统错误!", ShadowToast.getTextOfLatestToast());
	}
}
