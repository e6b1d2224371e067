/*
 * Checks that playback started through RecordManager reports its end to the completion listener
 * exactly once, after the media's length has passed on Robolectric's paused main looper. The
 * shadow media player is told the file lasts 1500 ms, so the clock is moved in two 1000 ms steps,
 * one on each side of that point.
 */
package com.landavia.westerndoctorservice.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecordManagerTest {
	/**
	 * Counted by the listener, and read by the test after it idles the main looper.
	 */
	private int completed;

	@Test
	public void reportsTheEndOfPlayback() {
		String path = "/sdcard/voice/1.amr";
		// MediaInfo(1500, 0) gives this data source a 1500 ms duration and no preparation delay.
		// Without it the shadow player has no media info for the path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
		RecordManager manager = RecordManager.getRecordManager(RuntimeEnvironment.getApplication(), new AudioCompletionListener() {
			@Override
			public void onAuidoPlayComplete() {
				completed++;
			}
		});
		manager.startPlay(path);
		// After 1000 ms the playback has not reached its 1500 ms end. After 2000 ms it has passed
		// it, so exactly one completion is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, completed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, completed);
		manager.destroy();
	}
}
