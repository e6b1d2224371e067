/*
 * Drives LandaviaApi.login against the server under test and checks the reply JSON and the
 * server's token table, first for the seed doctor's right password and then for a wrong one.
 */
package com.landavia.westerndoctorservice.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.ServerTest;

import org.json.JSONObject;
import org.junit.Test;

/** LandaviaApi.login against the server stand-in. */
public class LandaviaApiLoginTest extends ServerTest {

	/**
	 * Runs one login with request id 7 and blocks until onComplete reports that id; the result is
	 * whatever onDao stored, so it stays null if only onError fired before completion.
	 */
	private JSONObject login(String account, String password) throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		// Starts at -1 so the wait cannot end early, since only id 7 ends it; one-element arrays
		// let the anonymous listener write results back.
		final int[] completed = { -1 };
		LandaviaApi.login(account, password, 7, new NetworkListener() {
			@Override
			public void onError(int id, int code, String msg) {
			}

			@Override
			public void onDao(int id, JSONObject data) {
				reply[0] = data;
			}

			@Override
			public void onComplete(int id) {
				completed[0] = id;
			}
		});
		waitUntil(() -> completed[0] == 7);
		return reply[0];
	}

	@Test
	public void seedDoctorLogsInAndWrongPasswordIsRefused() throws Exception {
		JSONObject ok = login(DOCTOR_PHONE, DOCTOR_PASSWORD);
		assertEquals("0", ok.getJSONObject("status").getString("code"));
		assertEquals("1001", ok.getString("userID"));
		assertTrue(server.store.tokens.containsKey(ok.getString("token")));

		JSONObject refused = login(DOCTOR_PHONE, "1234567");
		assertEquals("1", refused.getJSONObject("status").getString("code"));
		// The refused login adds no token, so the table still holds only the one issued to the
		// first login.
		assertEquals(1, server.store.tokens.size());
	}
}
