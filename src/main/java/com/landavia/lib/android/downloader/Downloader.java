/*
 * Splits a remote file into byte ranges that worker threads fetch into a preallocated temporary
 * file. Each download() call starts one runner thread, which waits for the previous runner, reads
 * or creates the range record, starts one worker per range and joins them. The caller and the
 * threads share state and runId: pause flips state, delete and reset raise runId, and workers poll
 * current(run) to stop after their current buffer. At the end the runner either renames the
 * temporary file to localfile and sends MSG_COMPLETE, or saves the ranges, updated in place, so
 * that a later download() resumes.
 */
package com.landavia.lib.android.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads url into localfile with threadcount threads, each fetching one byte range. A paused or
 * broken download resumes where it stopped: the ranges already saved are kept in the preferences
 * "downloader" under the url, and the data in localfile + ".tmp" until it is complete.
 * <p>
 * Messages sent to the handler: {@link #MSG_INIT} when a download begins (the file may be there
 * already, then nothing is downloaded), {@link #MSG_PROGRESS} at each percent with a Map of
 * "compeleteSize" (bytes saved), "appSize" and "length" (both the file's size), all Integer,
 * {@link #MSG_COMPLETE} with the local path, and {@link #MSG_INTERRUPTED} when the download fails.
 */
public class Downloader {
	public static final int MSG_PROGRESS = 2;
	public static final int MSG_COMPLETE = 4;
	public static final int MSG_INTERRUPTED = 5;
	public static final int MSG_INIT = 6;

	/**
	 * Internal states: INIT is idle, DOWNLOADING is running, and PAUSE is stopped after a pause or
	 * failure.
	 */
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private static final String PREFS = "downloader";

	private final String urlstr;
	private final String localfile;
	private final int threadcount;
	private final Handler handler;
	private final SharedPreferences records;

	/**
	 * Volatile because worker threads read it through current() without taking the lock.
	 */
	private volatile int state = INIT;
	/** Raised by every download, delete and reset; a run goes on only while it is current. */
	private volatile int runId;
	/**
	 * The thread of the latest run; a new run joins it before starting.
	 */
	private Thread runner;

	public Downloader(String urlstr, String localfile, int threadcount, Context context,
			Handler handler) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		// Fewer than one thread is raised to one.
		this.threadcount = Math.max(1, threadcount);
		this.handler = handler;
		this.records = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public synchronized void download() {
		// A second call while running is ignored; from INIT or PAUSE a new run starts.
		if (state == DOWNLOADING)
			return;
		state = DOWNLOADING;
		// Each run takes its own token, and its workers stop once the token is no longer current.
		final int run = ++runId;
		// The new runner waits for this thread, so two runs never write the record or the
		// temporary file at once.
		final Thread previous = runner;
		runner = new Thread(new Runnable() {
			@Override
			public void run() {
				// the run before may still be saving its ranges
				while (previous != null && previous.isAlive()) {
					try {
						previous.join();
					} catch (InterruptedException e) {
						// keep waiting
					}
				}
				runDownload(run);
			}
		}, "Downloader");
		runner.start();
	}

	public synchronized void pause() {
		// Only the state changes here; workers notice through current(), and runDownload then
		// saves the ranges without sending MSG_INTERRUPTED.
		if (state == DOWNLOADING)
			state = PAUSE;
	}

	/**
	 * Forgets the saved ranges of url (and this download's partial data). localfile is kept.
	 */
	public synchronized void delete(String urlstr) {
		// Raising runId makes a running run stop writing and leave without saving its ranges,
		// which would otherwise restore the record removed here.
		runId++;
		records.edit().remove(urlstr).commit();
		if (this.urlstr.equals(urlstr))
			new File(localfile + ".tmp").delete();
	}

	public synchronized void reset() {
		runId++;
		// Also makes any running run stale, so it stops and saves nothing.
		state = INIT;
	}

	private boolean current(int run) {
		return run == runId && state == DOWNLOADING;
	}

	private void runDownload(int run) {
		File file = new File(localfile);
		File temp = new File(localfile + ".tmp");
		int[][] ranges = readRanges(temp);
		// No resumable record but a finished file means there is nothing to fetch; the state goes
		// back to INIT and only MSG_INIT is sent.
		if (ranges == null && file.isFile()) {
			finish(run, INIT);
			send(MSG_INIT, null);
			return;
		}
		send(MSG_INIT, null);
		// the handler checks for a file already there on MSG_INIT: it must see none from this run
		awaitHandler();
		try {
			if (ranges == null)
				ranges = init(temp);
		} catch (IOException e) {
			if (finish(run, PAUSE))
				send(MSG_INTERRUPTED, null);
			return;
		}
		// Size comes from ranges[0] and saved bytes from the done fields. For
		// "0:900:0,0:450:120,450:450:0" that gives size 900 and complete 120.
		final LoadInfo info = new LoadInfo(urlstr, ranges[0][1], 0);
		for (int i = 1; i < ranges.length; i++)
			info.complete += ranges[i][2];
		final AtomicInteger complete = new AtomicInteger(info.complete);
		// Starts at -1 so that a first write still at 0% is reported.
		final AtomicInteger percent = new AtomicInteger(-1);
		// Set by the workers; reading it after join is enough to see their writes.
		final boolean[] failed = new boolean[1];
		Thread[] workers = new Thread[ranges.length - 1];
		for (int i = 1; i < ranges.length; i++) {
			final int[] range = ranges[i];
			final File target = temp;
			final int myRun = run;
			workers[i - 1] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						fetch(myRun, target, range, info.fileSize, complete, percent);
					} catch (IOException e) {
						failed[0] = true;
					}
				}
			}, "Downloader-" + i);
			workers[i - 1].start();
		}
		for (Thread worker : workers) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				// the workers stop by themselves
			}
		}
		// Held while finishing, so a pause, delete or reset cannot slip between the check and the
		// rename or save.
		synchronized (this) {
			// A newer run or a delete owns the files now, so this run leaves them alone.
			if (run != runId)
				return;
			// Complete only when every byte arrived and no worker failed. The record is dropped,
			// then the temporary file replaces localfile.
			if (complete.get() >= info.fileSize && !failed[0]) {
				records.edit().remove(urlstr).commit();
				file.delete();
				if (!temp.renameTo(file)) {
					finish(run, PAUSE);
					send(MSG_INTERRUPTED, null);
					return;
				}
				state = INIT;
				send(MSG_COMPLETE, localfile);
				return;
			}
			// Otherwise the ranges, whose done fields the workers advanced, are saved for
			// resuming.
			saveRanges(ranges);
			// After a user pause, finish returns false and nothing is sent. A failure while still
			// downloading moves to PAUSE and sends MSG_INTERRUPTED.
			if (finish(run, PAUSE) && failed[0])
				send(MSG_INTERRUPTED, null);
		}
	}

	/**
	 * Ends run with the given state, if run is still current and nobody paused it.
	 * 
	 * @return whether it did
	 */
	private synchronized boolean finish(int run, int newState) {
		if (run != runId || state != DOWNLOADING)
			return false;
		state = newState;
		return true;
	}

	/**
	 * Asks the size, makes the temporary file and splits it into ranges. ranges[0] holds
	 * {0, fileSize, 0}; the others {start, length, done}.
	 */
	private int[][] init(File temp) throws IOException {
		HttpURLConnection conn = open(urlstr);
		int fileSize;
		try {
			// Only a plain 200 reply is accepted when asking for the size.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			fileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		// getContentLength is -1 when the server does not give the size.
		if (fileSize <= 0)
			throw new IOException("unknown size");
		File dir = temp.getParentFile();
		if (dir != null)
			dir.mkdirs();
		// Sets the file to its full size up front, so each worker can seek to its range and write
		// there.
		RandomAccessFile raf = new RandomAccessFile(temp, "rw");
		try {
			raf.setLength(fileSize);
		} finally {
			raf.close();
		}
		// At most one range per byte. With 900 bytes and 2 threads, block is 450, giving 0:450 and
		// 450:450. With 10 bytes and 3 threads, block is 3, giving 0:3, 3:3 and 6:4, because the
		// last range takes the remainder.
		int count = Math.min(threadcount, fileSize);
		int[][] ranges = new int[count + 1][];
		ranges[0] = new int[] { 0, fileSize, 0 };
		int block = fileSize / count;
		for (int i = 0; i < count; i++) {
			int start = i * block;
			int length = (i == count - 1) ? fileSize - start : block;
			ranges[i + 1] = new int[] { start, length, 0 };
		}
		// Saved at once, so a stop before any byte arrives still resumes with these ranges.
		saveRanges(ranges);
		return ranges;
	}

	/**
	 * Fetches the rest of one range into temp, counting into complete. Progress is sent each time
	 * the whole download grows by one percent.
	 */
	private void fetch(int run, File temp, int[] range, int fileSize, AtomicInteger complete,
			AtomicInteger percent) throws IOException {
		// A range already full needs no request.
		if (range[2] >= range[1])
			return;
		int from = range[0] + range[2];
		HttpURLConnection conn = open(urlstr);
		RandomAccessFile raf = null;
		try {
			// Example: range {450, 450, 120} resumes from 570 and asks for bytes=570-899.
			conn.setRequestProperty("Range", "bytes=" + from + "-" + (range[0] + range[1] - 1));
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
			InputStream in = conn.getInputStream();
			// a server that ignores Range sends the whole file
			if (code == HttpURLConnection.HTTP_OK) {
				// A full 200 body is skipped up to from, so its bytes line up with the file.
				for (long skip = from; skip > 0;) {
					long skipped = in.skip(skip);
					if (skipped <= 0)
						throw new IOException("short body");
					skip -= skipped;
				}
			}
			raf = new RandomAccessFile(temp, "rw");
			raf.seek(from);
			byte[] buffer = new byte[8 * 1024];
			int len;
			// The loop stops when the range is full, the run stops being current, or the stream
			// ends. Each read is capped at what the range still needs, so it never writes into the
			// next range.
			while (range[2] < range[1] && current(run)
					&& (len = in.read(buffer, 0, Math.min(buffer.length, range[1] - range[2]))) != -1) {
				raf.write(buffer, 0, len);
				range[2] += len;
				int done = complete.addAndGet(len);
				// Computed in long because done * 100 would overflow an int past about 21 MB. For
				// example, 450 of 900 gives 50.
				int now = (int) (done * 100L / fileSize);
				int last = percent.get();
				// Only the thread whose compareAndSet wins sends a given percent; the others and
				// any repeat of a percent skip the message.
				if (now <= last || !percent.compareAndSet(last, now))
					continue;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("compeleteSize", Integer.valueOf(done));
				map.put("appSize", Integer.valueOf(fileSize));
				map.put("length", Integer.valueOf(fileSize));
				send(MSG_PROGRESS, map);
			}
			// A stream that ended early counts as a failure only while the run is still current; a
			// pause or delete is not one.
			if (range[2] < range[1] && current(run))
				throw new IOException("short body");
		} finally {
			if (raf != null)
				raf.close();
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(20 * 1000);
		// the length must be that of the bytes saved
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	/**
	 * Record "start:length:done,..." with the size first, e.g. "0:900:0,0:450:120,450:450:0".
	 */
	private void saveRanges(int[][] ranges) {
		StringBuilder sb = new StringBuilder();
		for (int[] range : ranges) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(range[0]).append(':').append(range[1]).append(':').append(range[2]);
		}
		records.edit().putString(urlstr, sb.toString()).commit();
	}

	/**
	 * @return the saved ranges, or null when there are none or the partial data is gone
	 */
	private int[][] readRanges(File temp) {
		String record = records.getString(urlstr, null);
		if (record == null || !temp.isFile())
			return null;
		try {
			String[] parts = record.split(",");
			int[][] ranges = new int[parts.length][];
			for (int i = 0; i < parts.length; i++) {
				String[] values = parts[i].split(":");
				ranges[i] = new int[] { Integer.parseInt(values[0]), Integer.parseInt(values[1]),
						Integer.parseInt(values[2]) };
			}
			// The record is used only if it has at least one range and the temporary file still
			// has the recorded size; otherwise the download starts over.
			return ranges.length > 1 && temp.length() == ranges[0][1] ? ranges : null;
		} catch (RuntimeException e) {
			// A malformed record also starts the download over.
			return null;
		}
	}

	/** Waits until the handler has taken in the messages sent so far. */
	private void awaitHandler() {
		// Messages on one handler run in order, so when the posted runnable counts down, every
		// message sent before it has been handled.
		final CountDownLatch handled = new CountDownLatch(1);
		handler.post(new Runnable() {
			@Override
			public void run() {
				handled.countDown();
			}
		});
		try {
			handled.await();
		} catch (InterruptedException e) {
			// Stops waiting but keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
	}

	private void send(int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}
}
