package com.landavia.westerndoctorservice.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landavia.lib.android.network.NetworkListener;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * LandaviaApi.login against the server stand-in. LandaviaApi is reached by reflection: it joins
 * the build together with LandaviaApplication and User, and until then this test is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class LandaviaApiLoginTest {
	private StubServer server;
	private Method login;

	@Before
	public void start() throws Exception {
		Class<?> api;
		try {
			api = Class.forName("com.landavia.westerndoctorservice.dao.LandaviaApi");
		} catch (ClassNotFoundException e) {
			api = null;
		}
		Assume.assumeNotNull(api);
		login = api.getMethod("login", String.class, String.class, int.class, NetworkListener.class);
		server = StubServer.start(0);
		System.setProperty("landavia.server", "127.0.0.1:" + server.port());
	}

	@After
	public void stop() {
		System.clearProperty("landavia.server");
		if (server != null) {
			server.stop();
		}
	}

	private static class Reply implements NetworkListener {
		int id = -1;
		JSONObject json;
		boolean done;

		@Override
		public void onError(int id, int code, String msg) {
			this.id = id;
			done = true;
		}

		@Override
		public void onDao(int id, JSONObject data) {
			json = data;
		}

		@Override
		public void onComplete(int id) {
			this.id = id;
			done = true;
		}
	}

	private Reply login(String account, String password) throws Exception {
		Reply reply = new Reply();
		login.invoke(null, account, password, 7, reply);
		for (int i = 0; i < 500 && !reply.done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(7, reply.id);
		assertNotNull(reply.json);
		return reply;
	}

	@Test
	public void seedDoctorLogsInAndWrongPasswordIsRefused() throws Exception {
		JSONObject ok = login("13800000001", "123456").json;
		assertEquals("0", ok.getJSONObject("status").getString("code"));
		assertEquals("1001", ok.getString("userID"));
		assertTrue(server.store.tokens.containsKey(ok.getString("token")));

		JSONObject refused = login("13800000001", "1234567").json;
		assertEquals("1", refused.getJSONObject("status").getString("code"));
		assertEquals(1, server.store.tokens.size());
	}
}
