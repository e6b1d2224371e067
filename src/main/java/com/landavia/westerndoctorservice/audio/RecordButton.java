/*
 * A hold-to-talk button. Pressing it records AMR audio from the microphone into the file given by
 * setSavePath; releasing it stops the recording and hands that path to the listener. A recording
 * under a second, or one the recorder could not finish, is deleted with a toast. A cancelled
 * gesture deletes the file with no toast. The recorder field exists only between a successful
 * start and the stop, and that is what every step checks.
 */
package com.landavia.westerndoctorservice.audio;

import java.io.File;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

/**
 * 按住说话按钮：按下开始录音（AMR，写到 setSavePath 的文件），松开结束并回调
 * OnFinishedRecordListener；不到1秒或手势被取消时丢弃录音。
 */
public class RecordButton extends Button {
	/**
	 * Measured in milliseconds of SystemClock.elapsedRealtime.
	 */
	private static final long MIN_DURATION = 1000;
	private static final String TEXT_NORMAL = "按住 说话";
	private static final String TEXT_RECORDING = "松开 结束";

	private String savePath;
	private OnFinishedRecordListener listener;
	private MediaRecorder recorder;
	private long startTime;

	public interface OnFinishedRecordListener {
		public void onFinishedRecord(String audioPath);
	}

	public RecordButton(Context context) {
		this(context, null);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Text set in the layout is kept; only an empty button gets the default label.
		if (TextUtils.isEmpty(getText())) {
			setText(TEXT_NORMAL);
		}
	}

	public void setSavePath(String path) {
		savePath = path;
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecording();
			break;
		case MotionEvent.ACTION_UP:
			finishRecording();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A gesture the system takes away, such as a parent starting to scroll, discards the
			// recording without telling the listener.
			if (recorder != null) {
				stopRecorder();
				new File(savePath).delete();
			}
			break;
		}
		// Consuming every event, ACTION_DOWN included, is what makes the UP or CANCEL for the same
		// press arrive here.
		return true;
	}

	private void startRecording() {
		// Without a path nothing is recorded. A second DOWN while recording is ignored, so one
		// recorder is never replaced by another.
		if (savePath == null || recorder != null) {
			return;
		}
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(savePath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			Toast.makeText(getContext(), "无法录音", Toast.LENGTH_SHORT).show();
			return;
		}
		// elapsedRealtime is used so that a change of the wall clock cannot distort the duration.
		startTime = SystemClock.elapsedRealtime();
		setText(TEXT_RECORDING);
	}

	private void finishRecording() {
		if (recorder == null) {
			return;
		}
		long duration = SystemClock.elapsedRealtime() - startTime;
		// stopRecorder runs first, so the recorder is released even for a short press. For
		// example, a 600 ms press deletes the file and shows the toast.
		if (!stopRecorder() || duration < MIN_DURATION) {
			new File(savePath).delete();
			Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
		} else if (listener != null) {
			listener.onFinishedRecord(savePath);
		}
	}

	/** Stops the recorder; false when nothing was recording or nothing usable was recorded. */
	private boolean stopRecorder() {
		if (recorder == null) {
			return false;
		}
		// The label returns to normal whether or not the stop works.
		setText(TEXT_NORMAL);
		boolean ok = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured; that
			// case is reported as false.
			recorder.stop();
		} catch (RuntimeException e) {
			ok = false;
		}
		recorder.release();
		recorder = null;
		return ok;
	}
}
