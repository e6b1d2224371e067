/*
 * Runs the scan loop between the main thread and a private decode thread. A frame requested from
 * CameraManager goes to the decode thread, which may rotate it and decodes it with zxing. The
 * result or failure is then posted back to this handler on the main thread. A failure requests the
 * next frame; a success goes to the listener once and the loop pauses until
 * restartPreviewAndDecode(). CameraManager must be initialised and opened before this is
 * constructed. quitSynchronously() ends the loop and drops results that are still waiting.
 */
package com.landavia.westerndoctorservice.ZXing;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码流程：构造时开始预览并解码；预览画面在解码线程里用 zxing 解码，
 * 解不出就取下一帧，解出后在主线程交给 CaptureListener.handleDecode，
 * 之后等 restartPreviewAndDecode() 再继续。quitSynchronously() 停止预览和解码线程。
 */
public final class CaptureActivityHandler extends Handler {
	/**
	 * Package-visible because it is the message code passed to CameraManager.requestPreviewFrame.
	 */
	static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	/**
	 * PREVIEW means a frame is being fetched or decoded; SUCCESS means a result was delivered and
	 * the loop is waiting for a restart; DONE means the handler has quit, and late results are
	 * ignored.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureListener listener;
	/**
	 * Used only on the decode thread once construction is over.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	private State state;

	/**
	 * decodeFormats null decodes every format zxing reads; characterSet is the text encoding for
	 * codes that don't name one.
	 */
	public CaptureActivityHandler(Activity activity, CaptureListener listener, Collection<BarcodeFormat> decodeFormats,
			String characterSet) {
		// Bound to the main looper, so handleMessage and the listener calls always run on the main
		// thread, whichever thread built this.
		super(Looper.getMainLooper());
		this.listener = listener;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		// Set to SUCCESS so the restartPreviewAndDecode call below passes its check and starts the
		// first request.
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	/** Runs on the decode thread. */
	private void decode(byte[] data, int width, int height) {
		if (CameraManager.get().isRotated()) {
			// Only width*height bytes are read and written, which is the luminance plane at the
			// start of NV21; that plane is all zxing needs here.
			byte[] turned = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Turns the frame clockwise by 90 degrees: pixel (x, y) goes to row x, column
					// height-1-y of an image height pixels wide. With width 4 and height 2, (0,0)
					// lands at index 1 and (3,1) at index 6.
					turned[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = turned;
			int w = width;
			width = height;
			height = w;
		}
		Result result = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
		} finally {
			// reset() runs in finally, so reader state is cleared whether or not a code was found.
			reader.reset();
		}
		// Posts to this handler, which moves the outcome to the main thread. A ReaderException
		// simply means nothing was found in this frame.
		Message.obtain(this, result != null ? DECODE_SUCCEEDED : DECODE_FAILED, result).sendToTarget();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case DECODE_SUCCEEDED:
			// The state check drops a success that arrives after quitSynchronously or after an
			// earlier success, so handleDecode runs once per round.
			if (state == State.PREVIEW) {
				state = State.SUCCESS;
				listener.handleDecode((Result) message.obj, null);
			}
			break;
		case DECODE_FAILED:
			if (state == State.PREVIEW) {
				// A failed frame asks for the next one, which keeps the loop going until something
				// decodes.
				CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			}
			break;
		}
	}

	/**
	 * Asks for the next frame after a result; does nothing while a decode is already going on.
	 */
	public void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			// The viewfinder is redrawn each time a new round of scanning starts.
			listener.drawViewfinder();
		}
	}

	public void quitSynchronously() {
		// DONE is set first, so any result that still reaches handleMessage is ignored.
		state = State.DONE;
		CameraManager.get().stopPreview();
		// quit() drops DECODE messages that haven't run yet. join waits at most 500 ms for a
		// decode already under way, and an interrupt just ends the wait.
		decodeThread.quit();
		try {
			decodeThread.join(500);
		} catch (InterruptedException e) {
		}
		// Removes outcomes that the decode thread posted before it stopped.
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
