/*
 * Shared setup and helpers for tests that run app screens against StubServer. startServer
 * registers tracker and sets the landavia.server property to the stub's port. stopServer ends each
 * screen still open, then cancels requests, clears the property, stops the stub and waits until no
 * NetworkHttp thread is running. waitUntil, settle and returnResult run the main looper by hand so
 * that replies and posted work are handled.
 */
package com.landavia.westerndoctorservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;

import stubserver.StubServer;

/**
 * Base of the job tests: starts the server stand-in on a free port, points the app at it, and
 * lets the main looper run while replies come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/**
	 * Credentials that loginSeedDoctor sends.
	 */
	protected static final String DOCTOR_PHONE = "13800000001";
	protected static final String DOCTOR_PASSWORD = "123456";

	protected StubServer server;

	/** The test's screens not yet destroyed: 0 created or stopped, 1 started or paused, 2 resumed. */
	private final Map<Activity, Integer> screens = new HashMap<>();
	/**
	 * Registered on the application, so it sees every activity the test starts, including those
	 * opened by other screens.
	 */
	private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
		public void onActivityCreated(Activity a, Bundle state) {
			screens.put(a, 0);
		}

		public void onActivityStarted(Activity a) {
			screens.put(a, 1);
		}

		public void onActivityResumed(Activity a) {
			screens.put(a, 2);
		}

		public void onActivityPaused(Activity a) {
			screens.put(a, 1);
		}

		public void onActivityStopped(Activity a) {
			screens.put(a, 0);
		}

		public void onActivitySaveInstanceState(Activity a, Bundle state) {
		}

		public void onActivityDestroyed(Activity a) {
			screens.remove(a);
		}
	};

	@Before
	public void startServer() throws Exception {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);
		server = StubServer.start(0);
		System.setProperty("landavia.server", "127.0.0.1:" + server.port());
	}

	/**
	 * Ends the screens still open as the system does when they go (paused, stopped, destroyed), so
	 * that nothing they started (a poll, a recording) outlives the test.
	 */
	@After
	public void stopServer() throws Exception {
		// Iterates a copy, since performDestroy reaches onActivityDestroyed, which removes entries
		// from screens while this loop runs.
		for (Activity a : new ArrayList<>(screens.keySet())) {
			Integer state = screens.get(a);
			if (state == null) {
				continue;
			}
			ActivityReflector screen = reflector(ActivityReflector.class, a);
			// Steps down from the recorded state: a resumed screen is paused, a started one is
			// stopped, and every screen is destroyed.
			if (state == 2) {
				screen.performPause();
			}
			if (state >= 1) {
				screen.performStop(true, "stop");
			}
			screen.performDestroy();
		}
		NetworkHttp.cancelAll();
		System.clearProperty("landavia.server");
		server.stop();
		// A download or decode already running when it was cancelled ends before the next test.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "NetworkHttp".equals(t.getName()) && t.getState() == Thread.State.RUNNABLE));
	}

	/** Runs the main looper until the condition holds; fails after thirty seconds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 3000 rounds with a 10 ms sleep make the thirty seconds.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		// One last check, so a condition met during the final sleep still passes.
		assertTrue("timed out", condition.call());
	}

	/**
	 * Hands a started screen's result back as the system does: the caller, paused and stopped while
	 * that screen was open, takes the result, then is started and resumed again.
	 */
	protected static void returnResult(Activity caller, Intent started, int resultCode, Intent data) {
		ActivityReflector screen = reflector(ActivityReflector.class, caller);
		screen.performPause();
		screen.performStop(true, "stop");
		// Runs what the pause and stop posted before the result is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(caller).receiveResult(started, resultCode, data);
		screen.performRestart(true);
		screen.performResume(false, "resume");
		screen.onPostResume();
	}

	/** Lets replies in flight arrive for a moment, for checks that something did not happen. */
	protected static void settle() throws Exception {
		// 30 rounds of 10 ms, about 0.3 s.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Logs the seed doctor in as LoginActivity does, so User holds the id and token. */
	protected void loginSeedDoctor() throws Exception {
		// An array, so the anonymous listener can set the flag that the lambda below reads.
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
				// Set only on completion, since onError leaves it unset; if onComplete never
				// comes, waitUntil fails after thirty seconds.
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
	}
}
