/*
 * Plays one audio file at a time through a MediaPlayer and tells a listener when playback ends.
 * Starting a new file stops the current one. A file that fails to play still fires the callback.
 * destroy() releases the player and drops the listener.
 */
package com.landavia.westerndoctorservice.audio;

import java.io.IOException;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

/**
 * 语音播放：一次播放一个文件，播放完毕回调 AudioCompletionListener.onAuidoPlayComplete()。
 * stopPlay() 停止时不回调。
 */
public class RecordManager implements MediaPlayer.OnCompletionListener {
	private Context context;
	private AudioCompletionListener listener;
	private MediaPlayer mediaPlayer;

	private RecordManager(Context context, AudioCompletionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** Each screen gets its own manager, released by its destroy(). */
	public static RecordManager getRecordManager(Context context, AudioCompletionListener listener) {
		// A new manager is made on every call; nothing is shared between callers.
		return new RecordManager(context, listener);
	}

	/**
	 * Stops what is playing and plays the file at path. A file that can't be played gives a toast
	 * and the completion callback, so the caller's playing state is reset.
	 */
	public void startPlay(String path) {
		// Playback already under way is stopped and released, so only one player exists at a time.
		stopPlay();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException | RuntimeException e) {
			stopPlay();
			Toast.makeText(context, "语音播放失败", Toast.LENGTH_SHORT).show();
			if (listener != null) {
				listener.onAuidoPlayComplete();
			}
		}
	}

	public void stopPlay() {
		if (mediaPlayer != null) {
			try {
				// stop() throws IllegalStateException when the player never started. It is ignored
				// because release() follows either way.
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The field is cleared only when the finished player is the current one.
		if (mp == mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (listener != null) {
			listener.onAuidoPlayComplete();
		}
	}

	public void destroy() {
		stopPlay();
		// After destroy no more callbacks reach the listener.
		listener = null;
	}
}
