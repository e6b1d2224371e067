/*
 * Tests of the chat screen for one patient, reached the way a user reaches it: by tapping the
 * first row of the home list. open() logs in, builds MainActivity and keeps its controller in home
 * so a later test can pause and resume it, clicks the row, and builds PrivateDoctorServiceActivity
 * from the intent that click started. The helpers row, texts and replyView flatten a freshly drawn
 * row into its visible views, so assertions read what the user would see, and bar reports the
 * input bar's mode. ShadowMediaPlayer hooks collect every player created, in creation order, so
 * the voice tests can count plays. last() reads the newest suggest stored for patient cid 2001.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.article.ArtWWW;
import com.landavia.westerndoctorservice.article.SendArticle;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class PrivateDoctorServiceActivityTest extends ServerTest {
	/**
	 * The controller is kept rather than only the activity, so the voice test can pause and resume
	 * home after the chat closes.
	 */
	private ActivityController<MainActivity> home;
	private PrivateDoctorServiceActivity a;
	private ListView lv;
	/**
	 * Filled by the create listener in creation order, so index 0 is the first player the chat
	 * made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** Opens the chat with the first patient of the home list, as a tap on the row does. */
	private void open() throws Exception {
		// Every media source is given a 1500 ms duration and no preparation delay. The voice test
		// relies on playback ending within its 2000 ms idle.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		loginSeedDoctor();
		// The static reference is cleared so the wait below sees the fragment of this new
		// activity, not one left over from an earlier test.
		DoctorMainFragment.doctorMainFragment = null;
		home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		waitUntil(() -> DoctorMainFragment.doctorMainFragment != null
				&& DoctorMainFragment.doctorMainFragment.plist.size() > 0);
		ListView rows = DoctorMainFragment.doctorMainFragment.listview.getListView();
		// A real row view is passed as the list would pass it. The intent started by the click
		// carries the extras the chat screen needs.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		a = Robolectric.buildActivity(PrivateDoctorServiceActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		lv = a.listView.getListView();
		// The seeded conversation starts with two rows.
		waitUntil(() -> lv.getAdapter().getCount() == 2);
	}

	/**
	 * A depth-first walk that adds each view before its children, so the result follows the
	 * drawing order of the row.
	 */
	private static void all(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The shown views of row i (oldest first). */
	private List<View> row(int i) {
		// getView with no recycled view inflates a new row each time, so the result reflects the
		// current data. Views that are INVISIBLE or GONE are then dropped.
		List<View> out = new ArrayList<>();
		all(lv.getAdapter().getView(i, null, lv), out);
		out.removeIf(v -> v.getVisibility() != View.VISIBLE);
		return out;
	}

	private String texts(int i) {
		StringBuilder b = new StringBuilder();
		for (View v : row(i)) {
			if (v instanceof TextView) {
				// Each text is wrapped in brackets, as in "[a][b]", so a contains check matches a
				// whole text and not part of one.
				b.append('[').append(((TextView) v).getText()).append(']');
			}
		}
		return b.toString();
	}

	private View replyView(int i, boolean voice) {
		for (View v : row(i)) {
			// For voice, the ImageView with id 61455 is returned; otherwise, the ImageView with no
			// id that has a click listener. It returns null while that view is not drawn yet,
			// which is why callers wait on it.
			if (v instanceof ImageView && (voice ? v.getId() == 61455 : v.getId() == View.NO_ID && v.hasOnClickListeners())) {
				return v;
			}
		}
		return null;
	}

	/** The input bar's one mode, or what else it shows. */
	private String bar() {
		boolean record = a.findViewById(R.id.btn_voice).getVisibility() == View.VISIBLE;
		boolean field = a.findViewById(R.id.et_sendmessage).getVisibility() == View.VISIBLE;
		// The normal states are exactly one of the record button and the text field visible,
		// giving "voice" or "words". Both or neither returns the two flags, so a failed assertion
		// shows what was wrong.
		return record == field ? "record " + record + ", field " + field : record ? "voice" : "words";
	}

		/**
		 * Takes the last entry in the store's order. It throws if the patient has no suggest at
		 * all.
		 */
		private JsonObject last() {
		List<JsonObject> s = server.store.where("suggests", "cid", "2001");
		return s.get(s.size() - 1);
	}

	@Test
	public void theDoctorSendsEachKindAndSeesTheReplies() throws Exception {
		open();
		assertEquals("张建国 医生服务", ((TextView) a.findViewById(R.id.title_private_doctor)).getText().toString());
		assertTrue(texts(1).contains("[请把这几天的饮食拍给我看看。]") && texts(1).contains("[这是昨天的晚饭。]"));
		// Opening the chat marks the patient's reply as read on the server.
		assertEquals("read on opening", "1", last().getAsJsonArray("replys").get(1).getAsJsonObject().get("read").getAsString());
		// the patient's picture opens big once it is in, the voice plays
		waitUntil(() -> replyView(1, false) != null);
		replyView(1, false).performClick();
		Intent big = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowBigImageActivity.class.getName(), big.getComponent().getClassName());
		assertTrue(big.getStringExtra("url").endsWith("/files/p1.png"));
		replyView(1, true).performClick();
		waitUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

		((EditText) a.findViewById(R.id.et_sendmessage)).setText("");
		a.findViewById(R.id.btn_send).performClick();
		assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());
		EditText input = a.findViewById(R.id.et_sendmessage);
		input.setText("您好");
		// The cursor is placed at the end of the two characters, so the face is inserted after the
		// greeting. The stored content is then the text followed by the face's code.
		input.setSelection(2);
		// The add panel is opened before the face button, which then shows the face grid.
		a.findViewById(R.id.iv_add).performClick();
		a.findViewById(R.id.btn_face).performClick();
		GridView faces = (GridView) ((ViewGroup) a.findViewById(R.id.faceRelativeLayout)).getChildAt(0);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Clicks the first face. The view may be null because only the position is used.
		faces.performItemClick(null, 0, 0);
		a.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> lv.getAdapter().getCount() == 3);
		assertEquals("您好[微笑]", last().get("content").getAsString());
		TextView words = lv.getAdapter().getView(2, null, lv).findViewById(R.id.dotoct_words);
		// The face code in the sent row is drawn as a single ImageSpan.
		assertEquals(1, ((Spanned) words.getText()).getSpans(0, words.length(), ImageSpan.class).length);
		// the patient answers: the poll shows it once
		JsonObject re = new JsonObject();
		re.addProperty("content", "收到");
		re.addProperty("user_id", "2001");
		re.addProperty("create_time", String.valueOf(System.currentTimeMillis() / 1000));
		re.addProperty("voice", "");
		re.addProperty("duration", "0");
		re.add("images", new JsonArray());
		last().getAsJsonArray("replys").add(re);
		waitUntil(() -> texts(2).contains("[收到]"));
		// The 4.5 s wait gives later poll rounds time to run. The row count staying at 3, with the
		// reply text appearing once, shows that polling does not add the same reply again.
		Thread.sleep(4500);
		settle();
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(texts(2).indexOf("收到"), texts(2).lastIndexOf("收到"));

		// a picture from the gallery
		a.findViewById(R.id.iv_add).performClick();
		a.findViewById(R.id.chat_pic).performClick();
		// Item 1 of the chooser leads to a gallery pick, which is started for a result.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		File png = new File(a.getCacheDir(), "meal.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 60×40 picture is written so its width can identify it when it comes back from the
			// server.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		returnResult(a, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitUntil(() -> lv.getAdapter().getCount() == 4 && "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server stores the message type: "1" for this picture, "2" for voice below and "3"
		// for the article link.
		assertEquals("1", last().get("type").getAsString());
		waitUntil(() -> {
			ImageView p = lv.getAdapter().getView(3, null, lv).findViewById(R.id.dotoct_pic);
			return p.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) p.getDrawable()).getBitmap().getWidth() == 60;
		});
		assertEquals("a picture sent while typing keeps the text field", "words", bar());
		lv.getAdapter().getView(3, null, lv).findViewById(R.id.dotoct_pic).performClick();
		big = shadowOf(a).getNextStartedActivity();
		assertTrue(big.getStringExtra("url").endsWith(last().get("url").getAsString()));
		ShowBigImageActivity shown = Robolectric.buildActivity(ShowBigImageActivity.class, big).setup().get();
		assertNotNull(((ImageView) shown.findViewById(R.id.iv_big)).getDrawable());

		// a voice message, held for a second and a half
		a.findViewById(R.id.chat_voice).performClick();
		View record = a.findViewById(R.id.btn_voice);
		// A file with an AMR header and 320 more bytes is written at the path the voice upload
		// reads from, so the recording has content to send.
		File amr = new File(Environment.getExternalStorageDirectory(), "landavia.amr");
		try (FileOutputStream out = new FileOutputStream(amr)) {
			out.write("#!AMR\n".getBytes());
			out.write(new byte[320]);
		}
		long t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The button is held for 1.5 s of the clock between down and up, so the press is long
		// enough to count as a recording.
		SystemClock.sleep(1500);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
		waitUntil(() -> lv.getAdapter().getCount() == 5);
		assertEquals("2", last().get("type").getAsString());
		assertTrue(last().get("url").getAsString().endsWith(".amr"));
		assertEquals(View.VISIBLE, lv.getAdapter().getView(4, null, lv).findViewById(R.id.dotoct_voice).getVisibility());
		assertEquals("voice", bar());
		a.findViewById(R.id.chat_voice).performClick();
		// The first tap on the voice switch after a recording goes back to typing.
		assertEquals("the first tap on the switch goes back to typing", "words", bar());

		// an article link
		a.findViewById(R.id.chat_art).performClick();
		Intent art = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SendArticle.class.getName(), art.getComponent().getClassName());
		// The result carries artUrl and aid, as SendArticle would return them.
		returnResult(a, art, Activity.RESULT_OK,
				new Intent().putExtra("artUrl", "http://www.example/art/7").putExtra("aid", "7"));
		waitUntil(() -> lv.getAdapter().getCount() == 6);
		assertEquals("3", last().get("type").getAsString());
		lv.getAdapter().getView(5, null, lv).findViewById(R.id.dotoct_words).performClick();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(ArtWWW.class.getName(), link.getComponent().getClassName());
		assertEquals("http://www.example/art/7", link.getStringExtra("url"));
		// the link's row drawn again for a text opens nothing
		View linkRow = lv.getAdapter().getView(5, null, lv);
		shadowOf(a).clearNextStartedActivities();
		lv.getAdapter().getView(2, linkRow, lv).findViewById(R.id.dotoct_words).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aChatOpenedWithoutTheRedPointExtraClosesByEitherBack() throws Exception {
		loginSeedDoctor();
		MainActivityTest.open();
		// The intent has no red point extra, and both the back button and the back key must still
		// close the chat.
		Intent in = new Intent().putExtra("SubUserID", "2001").putExtra("name", "张建国");
		PrivateDoctorServiceActivity b = Robolectric.buildActivity(PrivateDoctorServiceActivity.class, in).setup().get();
		b.findViewById(R.id.private_back).performClick();
		assertTrue(b.isFinishing());
		PrivateDoctorServiceActivity c = Robolectric.buildActivity(PrivateDoctorServiceActivity.class, in).setup().get();
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.isFinishing());
	}

	@Test
	public void aPushForSomeoneUnknownKeepsThePlainTitle() throws Exception {
		loginSeedDoctor();
		PrivateDoctorServiceActivity b = Robolectric.buildActivity(PrivateDoctorServiceActivity.class,
				new Intent().putExtra("SubUserID", "9999").putExtra("receiver", "receivered")).setup().get();
		waitUntil(() -> server.calls.containsKey("getUserByCid"));
		settle();
		assertEquals("-- 医生服务", ((TextView) b.findViewById(R.id.title_private_doctor)).getText().toString());
	}

	@Test
	public void aVoiceTapPlaysOrStopsAndPlaysAgainAfterItsEnd() throws Exception {
		open();
		View voice = replyView(1, true);
		voice.performClick();
		waitUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// other rows are drawn meanwhile (the poll): the reply's state stays its own
		lv.getAdapter().getView(0, null, lv);
		voice.performClick();
		// A tap during playback stops it, and the player moves to END.
		assertEquals("a second tap stops", ShadowMediaPlayer.State.END, players.get(0).getState());
		voice.performClick();
		waitUntil(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		// Idling 2000 ms passes the 1500 ms duration, so playback completes, the icon returns to
		// R.drawable.stop, and the next tap starts a third player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(R.drawable.stop, shadowOf(((ImageView) voice).getDrawable()).getCreatedFromResId());
		voice.performClick();
		waitUntil(() -> players.size() == 3 && players.get(2).getState() == ShadowMediaPlayer.State.STARTED);

		// back home: the row read has no unread dot any more
		a.findViewById(R.id.private_back).performClick();
		assertTrue(a.isFinishing());
		// Pausing and resuming home makes it reload the list, and the row just read then has its
		// red point GONE.
		home.pause().resume();
		ListView rows = DoctorMainFragment.doctorMainFragment.listview.getListView();
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.redPoint).getVisibility());
	}
}
