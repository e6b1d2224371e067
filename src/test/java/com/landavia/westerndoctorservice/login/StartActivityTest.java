package com.landavia.westerndoctorservice.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.main.DownTipActivity;
import com.landavia.westerndoctorservice.main.NetWorkChangeBroadcastReceiver;
import com.landavia.westerndoctorservice.main.UpdateService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start job: the splash's version check, the update offer and the download with its controls. */
public class StartActivityTest extends ServerTest {
	private final byte[] apk = new byte[3 * 1024 * 1024];

	@Before
	public void resetUpdate() {
		UpdateService.serviceSet.clear();
		UpdateService.STATE = 0;
		UpdateService.downloader = null;
		UpdateService.downTipActivity = null;
		DownTipActivity.isDownload = true;
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
	}

	private StartActivity splash() throws Exception {
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitUntil(() -> start.isFinishing() || ShadowDialog.getLatestDialog() != null);
		return start;
	}

	@Test
	public void noNewerVersionGoesStraightToLogin() throws Exception {
		StartActivity start = splash();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(start).getNextStartedService());
	}

	@Test
	public void unreachableServerGoesToLogin() throws Exception {
		server.stop();
		StartActivity start = splash();
		assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	/** Offers the newer version; "暂不更新" goes on to login without a download. */
	@Test
	public void laterSkipsTheDownload() throws Exception {
		server.store.version.addProperty("versionCode", "2");
		StartActivity start = splash();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本是否更新?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(start).getNextStartedService());
	}

	/** "现在更新": the service downloads the server's file; the tip screen pauses, resumes and cancels it. */
	@Test
	public void updateDownloadsTheServersFile() throws Exception {
		server.store.version.addProperty("version", "2.0");
		server.store.version.addProperty("versionCode", "2");
		server.store.version.addProperty("file", "/files/doctor-2.0.apk");
		server.store.files.put("doctor-2.0.apk", apk);
		StartActivity start = splash();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		Intent service = shadowOf(start).getNextStartedService();
		assertEquals("doctor-2.0.apk", service.getStringExtra("appName"));
		assertEquals(2, service.getIntExtra("serverVersion", 0));
		assertEquals("2.0", service.getStringExtra("versionStr"));
		assertTrue(service.getStringExtra("install_apk_name").endsWith("/files/doctor-2.0.apk"));
		SharedPreferences status = start.getSharedPreferences("DOCTOR_UPDATE_STATUS", Context.MODE_PRIVATE);
		assertTrue(status.getBoolean("UPDATING", false));

		// The tip screen is open (from the notification) before the download begins, so its pause comes in time.
		ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, service).create();
		DownTipActivity tip = Robolectric.buildActivity(DownTipActivity.class).setup().get();
		controller.startCommand(0, 1);
		TextView begin = (TextView) tip.findViewById(R.id.down_begin);
		begin.performClick();
		assertEquals("下载", begin.getText().toString());
		final UpdateService updater = controller.get();
		File file = new File(updater.filePath);
		assertTrue(file.getPath().endsWith("/2.apk"));
		NotificationManager notifications = (NotificationManager) updater.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(100);
		assertNotNull(notification);
		assertEquals(DownTipActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		settle();
		assertFalse(UpdateService.downloader.isdownloading());
		assertFalse(file.exists());

		begin.performClick();
		assertEquals("暂停", begin.getText().toString());
		waitUntil(() -> UpdateService.STATE == UpdateService.COMPLETE);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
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

	/** A pending update resumes when a network connects, and a running one stops when none is left. */
	@Test
	public void connectivityResumesOrStopsTheUpdate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NetWorkChangeBroadcastReceiver receiver = new NetWorkChangeBroadcastReceiver();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver.onReceive(app, change);
		assertNull(shadowOf(app).getNextStartedService());

		app.getSharedPreferences("DOCTOR_UPDATE_STATUS", Context.MODE_PRIVATE).edit().putBoolean("UPDATING", true)
				.putString("appName", "doctor-2.0.apk").putInt("serverVersion", 2).putString("versionStr", "2.0")
				.putString("install_apk_name", "http://127.0.0.1/files/doctor-2.0.apk").commit();
		receiver.onReceive(app, change);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(2, service.getIntExtra("serverVersion", 0));
		assertEquals("http://127.0.0.1/files/doctor-2.0.apk", service.getStringExtra("install_apk_name"));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		receiver.onReceive(app, change);
		assertNull(shadowOf(app).getNextStoppedService());
		UpdateService.STATE = UpdateService.DOWNLOADING;
		receiver.onReceive(app, change);
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
