/*
 * Follows a doctor from the home list into a patient's chat, the health data tabs and the
 * full-screen trend chart. openChat logs in, builds MainActivity, taps a home row and builds
 * PrivateDoctorServiceActivity from the intent that the tap started. page() fetches whatever a
 * WebView was told to load, so its HTML can be checked. The chart opens from accelerometer events
 * sent by tilt(), which needs an accelerometer added to the shadow SensorManager first. The chart
 * test rebuilds patient 2001's type-3 measures from dates counted back from today, so the expected
 * titles are computed rather than fixed.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.swipeView.ChartView;
import com.landavia.westerndoctorservice.wheelview.WheelView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class HealthDataTest extends ServerTest {
	/** The chat with patient row of the home list, as a tap opens it. */
	private PrivateDoctorServiceActivity openChat(int row) throws Exception {
		loginSeedDoctor();
		// Cleared so the wait matches the fragment created by this MainActivity.
		DoctorMainFragment.doctorMainFragment = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> DoctorMainFragment.doctorMainFragment != null
				&& DoctorMainFragment.doctorMainFragment.plist.size() > 0);
		ListView home = DoctorMainFragment.doctorMainFragment.listview.getListView();
		home.performItemClick(home.getAdapter().getView(row, null, home), row, 0);
		// The started intent carries the patient's extras, so the chat opens just as a tap would
		// open it.
		return Robolectric.buildActivity(PrivateDoctorServiceActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	/** The page a WebView was given, fetched from the server stand-in. */
	private String page(WebView web) throws Exception {
		URL url = new URL(shadowOf(web).getLastLoadedUrl());
		// The request goes to the local port with the URL's path and query from getFile(), while
		// the Host header keeps the authority of the loaded URL.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + url.getFile())
				.openConnection();
		c.setRequestProperty("Host", url.getAuthority());
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The whole body is decoded as UTF-8 so the Chinese text in it can be matched.
			return out.toString("UTF-8");
		}
	}

	@Test
	public void eachTabShowsThePatientsPage() throws Exception {
		PrivateDoctorServiceActivity a = openChat(0);
		a.findViewById(R.id.privae_function).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		// The function button passes the patient id as cid.
		assertEquals("2001", in.getStringExtra("cid"));
		ShowAllBloodSugarActivity data = Robolectric.buildActivity(ShowAllBloodSugarActivity.class, in).setup().get();
		assertEquals("张建国的健康数据", ((TextView) data.findViewById(R.id.showUserTitleNamePrivate)).getText().toString());
		String table = page(data.findViewById(R.id.show_all_user_blood_sugar_table));
		// The HTML is the assertion message, so a failure shows what the page held.
		assertTrue(table, table.contains("张建国") && table.contains("7.4"));
		data.findViewById(R.id.log_blood_LinearLayout).performClick();
		// A tab's page is loaded only after the main looper runs, so the looper is idled before
		// each fetch.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(page(data.findViewById(R.id.show_all_user_blood_sugar_log)).contains("9.2"));
		data.findViewById(R.id.other_blood_LinearLayout).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(page(data.findViewById(R.id.show_user_blood_other_webview)).contains("北京市朝阳区安康路8号"));
		// The history tab loads into the same WebView as the previous tab.
		data.findViewById(R.id.his).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String his = page(data.findViewById(R.id.show_user_blood_other_webview));
		assertTrue(his, his.contains("张建国"));
	}

	@Test
	public void turningTheChatSidewaysShowsTheTrendChart() throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate older = today.minusDays(40);
		LocalDate lastYear = today.minusDays(400);
		// Only these four readings remain for the patient: two today, one 40 days back and one 400
		// days back, each at 08:00 local time and stored as epoch seconds in a string.
		server.store.table("measures").removeIf(m -> m.get("cid").getAsString().equals("2001") && m.get("type").getAsInt() == 3);
		for (LocalDate d : new LocalDate[] { today, today, older, lastYear }) {
			JsonObject m = new JsonObject();
			m.addProperty("cid", "2001");
			m.addProperty("type", 3);
			m.addProperty("time", String.valueOf(d.atTime(8, 0).atZone(ZoneId.systemDefault()).toEpochSecond()));
			m.addProperty("value", 6.6);
			server.store.table("measures").add(m);
		}
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		PrivateDoctorServiceActivity a = openChat(0);
		// tilt(9.5f) sends the values (9.5, 0, 1), which the chat takes as held sideways, so it
		// opens FullScreenActivity.
		tilt(9.5f);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("2001", in.getStringExtra("SubUserID"));

		ActivityController<FullScreenActivity> c = Robolectric.buildActivity(FullScreenActivity.class, in).setup();
		FullScreenActivity full = c.get();
		TextView title = full.findViewById(R.id.health_title);
		ChartView chart = full.findViewById(R.id.chart_view);
		// Day mode covers one month, titled name + year + 年 + month + 月 + 血糖趋势图.
		String month = "张建国" + today.getYear() + "年" + today.getMonthValue() + "月血糖趋势图";
		waitUntil(() -> title.getText().toString().equals(month) && chart.getAdapter().getCount() > 0);
		// Stepping back lands on the month of the 40-day-old reading, which has exactly 1 point.
		full.findViewById(R.id.time_pre).performClick();
		waitUntil(() -> title.getText().toString()
				.equals("张建国" + older.getYear() + "年" + older.getMonthValue() + "月血糖趋势图")
				&& chart.getAdapter().getCount() == 1);
		full.findViewById(R.id.time_next).performClick();
		waitUntil(() -> title.getText().toString().equals(month));
		// There is no data after the newest month, so another step forward only shows a toast.
		full.findViewById(R.id.time_next).performClick();
		assertEquals("当前日期之后张建国没有检测血糖数据", ShadowToast.getTextOfLatestToast());

		// type_hour covers a single day, here today with its 2 readings.
		full.findViewById(R.id.type_hour).performClick();
		waitUntil(() -> title.getText().toString().equals("张建国" + today.getYear() + "年" + today.getMonthValue()
				+ "月" + today.getDayOfMonth() + "日血糖趋势图") && chart.getAdapter().getCount() == 2);
		// type_month covers a whole year; stepping back reaches the year of the 400-day-old
		// reading.
		full.findViewById(R.id.type_month).performClick();
		waitUntil(() -> title.getText().toString().equals("张建国" + today.getYear() + "年血糖趋势图"));
		full.findViewById(R.id.time_pre).performClick();
		waitUntil(() -> title.getText().toString().equals("张建国" + lastYear.getYear() + "年血糖趋势图"));

		// the date picker: the older month
		full.findViewById(R.id.type_day).performClick();
		waitUntil(() -> title.getText().toString().equals(month));
		full.findViewById(R.id.time_selection).performClick();
		AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
		WheelView months = dates.findViewById(R.id.month);
		// The last item of the month wheel is the month of the older reading, and confirming loads
		// it.
		months.setCurrentItem(months.getAdapter().getCount() - 1);
		dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> title.getText().toString()
				.equals("张建国" + older.getYear() + "年" + older.getMonthValue() + "月血糖趋势图"));

		// the type picker: 收缩压, back to its newest month
		full.findViewById(R.id.chart_type).performClick();
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		((WheelView) types.findViewById(R.id.time_selection)).setCurrentItem(0);
		// Item 0 of the type wheel switches to 收缩压, which opens at a month that has data.
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> title.getText().toString().startsWith("张建国") && title.getText().toString().endsWith("收缩压趋势图")
				&& chart.getAdapter().getCount() > 0);

		// shrink_screen returns RESULT_OK and closes the chart.
		full.findViewById(R.id.shrink_screen).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
		assertTrue(full.isFinishing());
	}

	@Test
	public void aPatientWithoutDataGetsAnEmptyChart() throws Exception {
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		loginSeedDoctor();
		// Patient 2003 has no measures, so the title gets the no-data suffix.
		Intent in = new Intent().putExtra("Type", 3).putExtra("SubUserID", "2003").putExtra("name", "陈晓");
		FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class, in).setup().get();
		TextView title = full.findViewById(R.id.health_title);
		waitUntil(() -> title.getText().toString().equals("陈晓的血糖趋势图(暂无数据上传)"));
		full.findViewById(R.id.time_selection).performClick();
		// With no data, the date picker and the previous button only show toasts.
		assertEquals("目前还没有上传的数据", ShadowToast.getTextOfLatestToast());
		full.findViewById(R.id.time_pre).performClick();
		assertEquals("当前日期之前陈晓没有检测血糖数据", ShadowToast.getTextOfLatestToast());
		// held sideways, then turned upright: the chart, once loaded, closes
		tilt(9.5f);
		// The sideways reading alone does not close the screen.
		assertFalse(full.isFinishing());
		// The upright reading (0.5, 9.0, 1) closes the chart only once it has loaded, so the loop
		// turns the device back and forth until it closes.
		waitUntil(() -> {
			tilt(0.5f);
			if (!full.isFinishing()) {
				tilt(9.5f);
			}
			return full.isFinishing();
		});
	}

	@Test
	public void aFailedChartRequestEndsTheWait() throws Exception {
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		loginSeedDoctor();
		Intent in = new Intent().putExtra("Type", 3).putExtra("SubUserID", "2001").putExtra("name", "张建国");
		FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class, in).setup().get();
		ChartView chart = full.findViewById(R.id.chart_view);
		waitUntil(() -> chart.getAdapter().getCount() > 0);
		// Pointing landavia.server at port 1 on localhost makes the next chart request fail; the
		// waiting view must still hide, and the chart ends up empty.
		System.setProperty("landavia.server", "127.0.0.1:1");
		full.findViewById(R.id.time_pre).performClick();
		waitUntil(() -> full.findViewById(R.id.waiting).getVisibility() == View.GONE);
		assertEquals(0, chart.getAdapter().getCount());
	}

	private static void tilt(float x) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, 9.5f - x, 1f }).build());
	}

	private static SensorManager sensors() {
		// Each call gets the SensorManager from the application, so the sensor added in a test and
		// the one that tilt() reads are on the same manager.
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
}
