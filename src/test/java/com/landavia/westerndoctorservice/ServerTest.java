package com.landavia.westerndoctorservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.User;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Base of the job tests: starts the server stand-in on a free port, points the app at it, and
 * lets the main looper run while replies come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected static final String DOCTOR_PHONE = "13800000001";
	protected static final String DOCTOR_PASSWORD = "123456";

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("landavia.server", "127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		NetworkHttp.cancelAll();
		System.clearProperty("landavia.server");
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after thirty seconds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/** Lets replies in flight arrive for a moment, for checks that something did not happen. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Logs the seed doctor in as LoginActivity does, so User holds the id and token. */
	protected void loginSeedDoctor() throws Exception {
		final boolean[] done = new boolean[1];
		LandaviaApi.login(DOCTOR_PHONE, DOCTOR_PASSWORD, 0, new NetworkListener() {
			@Override
			public void onError(int id, int code, String msg) {
			}

			@Override
			public void onDao(int id, JSONObject data) {
				JsonToModel.login(data, User.getInstance());
			}

			@Override
			public void onComplete(int id) {
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
	}
}
