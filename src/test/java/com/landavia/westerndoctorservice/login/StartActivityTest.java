/*
 * Tests the splash screen's version check and the update download with Robolectric, against the
 * server that ServerTest provides. Each test edits server.store first, then calls splash(), which
 * builds StartActivity and waits until it either finishes or shows a dialog; next() then reads
 * which activity it launched. UpdateService keeps its progress in static fields and
 * DownTipActivity keeps a static isDownload flag, so resetUpdate clears them before every test. An
 * update goes through the positive answer, the started service intent, the tip screen and
 * notification 100, and its status is kept in the DOCTOR_UPDATE_STATUS preferences.
 */
package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.*;

import com.landavia.westerndoctorservice.*;
import com.landavia.westerndoctorservice.main.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

/** The start and update jobs. */
public class StartActivityTest extends ServerTest {
	/**
	 * The payload served as the APK is 3 * 1024 * 1024 = 3,145,728 bytes, refilled before each
	 * test.
	 */
	private final byte[] apk = new byte[3 * 1024 * 1024];

	/**
	 * Static fields outlive a test in the same JVM, so a STATE still set to DOWNLOADING from one
	 * test would change how the service and the receiver act in the next.
	 */
	@Before
	public void resetUpdate() {
		UpdateService.serviceSet.clear();
		UpdateService.STATE = 0;
		UpdateService.downloader = null;
		UpdateService.downTipActivity = null;
		DownTipActivity.isDownload = true;
		// Seed 1 gives the same bytes in every run, so a failed comparison of the downloaded file
		// repeats the same way.
		new java.util.Random(1).nextBytes(apk);
	}

	private StartActivity splash() throws Exception {
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Both outcomes end the splash: with no newer version it finishes and moves on, with one
		// it shows the update question. Waiting for either lets this one helper serve every case.
		waitUntil(() -> start.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return start;
	}

	private static String next(StartActivity start) {
		// Takes the next started intent off the shadow; if nothing was started it fails on null.
		return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void splashGoesOnToLogin() throws Exception {
		StartActivity start = splash();
		assertEquals(LoginActivity.class.getName(), next(start));

		// With versionCode 2 on the server, the second splash asks before going on instead of
		// going straight to login.
		server.store.version.addProperty("versionCode", "2");
		start = splash();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本是否更新?", shadowOf(dialog).getMessage().toString());
		// A negative answer must still reach login and must start no UpdateService.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(start));
		assertNull(shadowOf(start).getNextStartedService());

		// With the server stopped, the version request fails and the splash still goes to login.
		server.stop();
		assertEquals(LoginActivity.class.getName(), next(splash()));
	}

	@Test
	public void updateDownloadsTheServersFile() throws Exception {
		server.store.version.addProperty("version", "2.0");
		server.store.version.addProperty("versionCode", "2");
		// The file path maps to the key of server.store.files, so "/files/doctor-2.0.apk" serves
		// the bytes stored under "doctor-2.0.apk".
		server.store.version.addProperty("file", "/files/doctor-2.0.apk");
		server.store.files.put("doctor-2.0.apk", apk);
		StartActivity start = splash();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), next(start));
		Intent service = shadowOf(start).getNextStartedService();
		// The service gets the target version from the serverVersion extra, here 2.
		assertEquals(2, service.getIntExtra("serverVersion", 0));
		SharedPreferences status = start.getSharedPreferences("DOCTOR_UPDATE_STATUS", Context.MODE_PRIVATE);
		// UPDATING true marks an update in progress, and the connectivity receiver reads this flag
		// below.
		assertTrue(status.getBoolean("UPDATING", false));

		// The tip screen is open (from the notification) before the download begins, so its pause comes in time.
		ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, service).create();
		DownTipActivity tip = Robolectric.buildActivity(DownTipActivity.class).setup().get();
		// The command is started only after the tip screen exists, so the first tap on down_begin
		// can pause the download before any bytes are written.
		controller.startCommand(0, 1);
		TextView begin = (TextView) tip.findViewById(R.id.down_begin);
		// This first tap pauses: the label becomes the resume text, and once things settle the
		// downloader has stopped and no file has been created.
		begin.performClick();
		assertEquals("下载", begin.getText().toString());
		final UpdateService updater = controller.get();
		File file = new File(updater.filePath);
		NotificationManager notifications = (NotificationManager) updater.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 100 carries the download, and tapping it opens DownTipActivity.
		assertEquals(DownTipActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(100).contentIntent)
				.getSavedIntent().getComponent().getClassName());
		settle();
		assertFalse(UpdateService.downloader.isdownloading());
		assertFalse(file.exists());

		// a part left by an earlier, broken download is no archive yet, and is loaded again
		Files.write(file.toPath(), java.util.Arrays.copyOf(apk, 1000));
		// The resume tap switches the label to pause and runs the download until STATE reaches
		// COMPLETE, replacing the 1000-byte partial with all 3,145,728 bytes.
		begin.performClick();
		assertEquals("暂停", begin.getText().toString());
		waitUntil(() -> UpdateService.STATE == UpdateService.COMPLETE);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// When the download completes, UPDATING is cleared, the tip screen closes and notification
		// 100 is removed.
		assertFalse(status.getBoolean("UPDATING", true));
		assertTrue(tip.isFinishing());
		assertNull(shadowOf(notifications).getNotification(100));

		// Cancelling from a new tip screen deletes the file and stops the service.
		tip = Robolectric.buildActivity(DownTipActivity.class).setup().get();
		tip.findViewById(R.id.down_cancel).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(UpdateService.class.getName(), shadowOf(tip).getNextStoppedService().getComponent().getClassName());
		assertTrue(tip.isFinishing());
	}

	@Test
	public void connectivityResumesOrStopsTheUpdate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NetWorkChangeBroadcastReceiver receiver = new NetWorkChangeBroadcastReceiver();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver rebuilds the service intent only from these saved values; install_apk_name
		// holds the URL.
		app.getSharedPreferences("DOCTOR_UPDATE_STATUS", Context.MODE_PRIVATE).edit().putBoolean("UPDATING", true)
				.putString("appName", "doctor-2.0.apk").putInt("serverVersion", 2).putString("versionStr", "2.0")
				.putString("install_apk_name", "http://127.0.0.1/files/doctor-2.0.apk").commit();
		// With UPDATING true and the default connected network, a connectivity change restarts
		// UpdateService with the saved URL.
		receiver.onReceive(app, change);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("http://127.0.0.1/files/doctor-2.0.apk", service.getStringExtra("install_apk_name"));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are set to DISCONNECTED, so no network is left.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		receiver.onReceive(app, change);
		// Going offline while STATE is still 0 stops nothing.
		assertNull(shadowOf(app).getNextStoppedService());
		// Once STATE is DOWNLOADING, losing the network stops the service and starts no new one.
		UpdateService.STATE = UpdateService.DOWNLOADING;
		receiver.onReceive(app, change);
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// the system restarts the killed service with no intent
		Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 1);
	}
}
