/*
 * Seeds chat records straight into the fake server's "services" table and drives HelpActivity with
 * helpers from OnLineHelpTest: chat() builds it with the poll thread held back, and poll()
 * delivers one tick. The first test pages back through a conversation, then checks that two polls
 * bring each new record once. The second records voice, sends a gallery picture and plays the
 * voice back, reading the uploads from the same table. Rows exist only after layout(), so row
 * checks lay the list out first.
 */
package com.landavia.westerndoctorservice.serviceonline;

import static com.landavia.westerndoctorservice.serviceonline.OnLineHelpTest.chat;
import static com.landavia.westerndoctorservice.serviceonline.OnLineHelpTest.layout;
import static com.landavia.westerndoctorservice.serviceonline.OnLineHelpTest.list;
import static com.landavia.westerndoctorservice.serviceonline.OnLineHelpTest.poll;
import static com.landavia.westerndoctorservice.serviceonline.OnLineHelpTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.ServiceModel;
import com.landavia.westerndoctorservice.ServerTest;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The chat: older records by pulling, new ones by polling, voice and picture messages. */
public class HelpChatTest extends ServerTest {

	/**
	 * Adds a read record to conversation 4001, type 6, whose id is 9000 plus the time's last three
	 * digits, so a time ending in 437 gives "9437"; ids stay distinct only while the times used
	 * span under 1000 seconds, as the now-600 to now+6 range below does.
	 */
	void message(String from, String type, String content, long time) {
		JsonObject m = new JsonObject();
		m.addProperty("id", String.valueOf(9000 + time % 1000));
		m.addProperty("doctor_id", "1001");
		m.addProperty("cid", "4001");
		m.addProperty("cid_type", "6");
		m.addProperty("from", from);
		m.addProperty("type", type);
		m.addProperty("content", content);
		m.addProperty("url", "");
		m.addProperty("duration", "0");
		m.addProperty("create_time", String.valueOf(time));
		m.addProperty("read", "1");
		server.store.table("services").add(m);
	}

	/**
	 * Gives the resource id the drawable was created from, so icons can be compared with
	 * R.drawable ids.
	 */
	static int resource(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void olderRecordsComeByPullingAndNewOnesByPolling() throws Exception {
		// Seconds, like create_time; the twelve records lie one second apart ten minutes back, in
		// the order of i.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 12; i++) {
			message("1", "0", "消息" + i, now - 600 + i);
		}
		loginSeedDoctor();
		OnLineHelpTest.info();
		HelpActivity help = chat(new Intent().putExtra("cid", "4001").putExtra("cid_type", "6")).get();
		ListView rows = list(help.getWindow().getDecorView(), R.id.chat_view);
		// Pages of five are expected: 5 rows, then 10, then 14, which is the twelve added records
		// plus the conversation's two earlier ones; row 0 is then the oldest record.
		waitUntil(() -> rows.getAdapter().getCount() == 5);
		help.onRefresh(null);
		waitUntil(() -> rows.getAdapter().getCount() == 10);
		help.onRefresh(null);
		waitUntil(() -> rows.getAdapter().getCount() == 14);
		layout(rows);
		assertEquals("王医生您好，本月的血糖仪已经发货。", text(rows.getChildAt(0), R.id.dotoct_words));

		// two records between polls: both come once, in their order
		message("0", "0", "新到的消息", now + 5);
		message("0", "0", "又一条消息", now + 6);
		poll(help);
		poll(help);
		waitUntil(() -> rows.getAdapter().getCount() == 16);
		// Counted again after settle() so that a duplicate brought by the second poll fails the
		// test.
		settle();
		assertEquals(16, rows.getAdapter().getCount());
		assertEquals("新到的消息", ((ServiceModel) rows.getAdapter().getItem(14)).getContent());
		assertEquals("又一条消息", ((ServiceModel) rows.getAdapter().getItem(15)).getContent());
	}

	@Test
	public void helpDeskTakesVoiceAndPicturesAndPlaysVoice() throws Exception {
		loginSeedDoctor();
		OnLineHelpTest.info();
		ActivityController<HelpActivity> c = chat(new Intent());
		HelpActivity help = c.get();
		ListView rows = list(help.getWindow().getDecorView(), R.id.chat_view);
		assertEquals("您好，有问题请随时留言。", text(rows.getChildAt(0), R.id.dotoct_words));
		List<JsonObject> services = server.store.table("services");
		// The size before sending, so the voice record lands at index held and the picture at held
		// + 1.
		int held = services.size();

		// held to record: the recorder's file (an AMR of 100 frames, 2 s) goes out as voice
		help.findViewById(R.id.layout_voice).performClick();
		View record = help.findViewById(R.id.btn_voice);
		assertEquals(View.VISIBLE, record.getVisibility());
		long t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		// Six header bytes and 100 frames of 32 bytes, 3206 bytes in all, which is the size later
		// awaited for the downloaded copy.
		amr.write("#!AMR\n".getBytes("ISO-8859-1"));
		for (int i = 0; i < 100; i++) {
			amr.write(0x3C);
			amr.write(new byte[31]);
		}
		try (FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/landavia.amr")) {
			out.write(amr.toByteArray());
		}
		// Released 1500 ms after the press; the expected duration of 2000 comes from the file's
		// frames, not from this hold.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
		waitUntil(() -> services.size() == held + 1);
		JsonObject voice = services.get(held);
		assertEquals("0", voice.get("cid").getAsString());
		assertEquals("2", voice.get("type").getAsString());
		assertEquals("2000", voice.get("duration").getAsString());
		waitUntil(() -> {
			layout(rows);
			return rows.getChildCount() == 2;
		});
		// The 2000 ms shows in whole seconds followed by a quote mark.
		assertEquals("2\"", text(rows.getChildAt(1), R.id.duration_user));

		// a picture from the gallery
		help.findViewById(R.id.chat_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(help).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/3");
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		// A 60 by 40 PNG registered under the picked Uri gives the returned result real image data
		// to read.
		shadowOf(help.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		returnResult(help, pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitUntil(() -> services.size() == held + 2);
		assertEquals("1", services.get(held + 1).get("type").getAsString());

		// the voice played: its icon shows start, then stop when the clip ends
		String url = voice.get("url").getAsString();
		// The cache name is the url's last segment, so ".../v/b.amr" gives "b.amr"; the player is
		// then told that path holds a 1000 ms clip with no preparation delay.
		String audio = FileFromUrl.getFileCachepath(help, url.substring(url.lastIndexOf('/') + 1), FileFromUrl.TYPE_AUDIO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
		layout(rows);
		ImageView play = (ImageView) rows.getChildAt(1).findViewById(R.id.user_voice);
		play.performClick();
		assertEquals(R.drawable.start, resource(play));
		// The icon must still show start while the cached copy fills to 3206 bytes, and still
		// after settle().
		waitUntil(() -> new java.io.File(audio).length() == amr.size());
		settle();
		assertEquals(R.drawable.start, resource(play));
		// 1500 ms runs past the 1000 ms clip, so its end turns the icon to stop.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(R.drawable.stop, resource(play));
		c.pause().stop().destroy();
	}
}
