/*
 * Static helpers that run server requests and file downloads on a shared pool of four threads and
 * deliver results through the main looper. submit wraps each job, records it in tasks and captures
 * the current generation. post runs the callback only if the generation is unchanged, so
 * cancelAll, which raises the generation and cancels the tasks, silences everything in flight.
 * Downloads write to a temporary file and rename it, and a file already cached is reused without a
 * request.
 */
package com.landavia.lib.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests and downloads off the main thread and calls their listeners back on it.
 * {@link #cancelAll()} drops every request and download not yet called back.
 */
public class NetworkHttp {
	/** No reply: the server could not be reached, or it answered with an error or nothing. */
	public static final int ERROR_NETWORK = NetworkException.UNKNOWN;
	/** A reply that is not a JSON object. */
	public static final int ERROR_DATA = -2;
	public static final String MSG_NETWORK = "网络连接失败，请检查网络";
	public static final String MSG_DATA = "服务器数据异常";

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * Four daemon threads are shared by every call; further work waits in the pool's queue, and
	 * the threads do not keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(4,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "NetworkHttp");
					thread.setDaemon(true);
					return thread;
				}
			});
	/** Raised by cancelAll. A callback is delivered only if it is still the one it began with. */
	private static final AtomicInteger generation = new AtomicInteger();
	/**
	 * Guarded by locking on itself; it holds each task from submit until done, so cancelAll can
	 * reach it.
	 */
	private static final Set<FutureTask<Void>> tasks = new HashSet<FutureTask<Void>>();

	/**
	 * Runs network.request(). A reply that parses as a JSON object goes to onDao then onComplete,
	 * whatever its status code; "", a NetworkException or any other reply goes to onError.
	 */
	public static void request(final int id, final AbsNetwork network,
			final NetworkListener listener) {
		submit(new Work() {
			@Override
			void run(int gen) {
				// Defaults mean "no reply". A body of "" keeps them, giving onError(id, -1,
				// MSG_NETWORK). A body of "[1]" fails as a JSONObject and gives ERROR_DATA.
				int code = ERROR_NETWORK;
				String msg = MSG_NETWORK;
				JSONObject json = null;
				try {
					String body = network.request();
					if (body != null && body.trim().length() > 0) {
						try {
							json = new JSONObject(body);
						} catch (JSONException e) {
							code = ERROR_DATA;
							msg = MSG_DATA;
						}
					}
				} catch (NetworkException e) {
					// The exception's message replaces the generic one only when a status code
					// came with it.
					code = e.getStatusCode();
					if (code != ERROR_NETWORK && e.getMessage() != null
							&& e.getMessage().length() > 0)
						msg = e.getMessage();
				} catch (RuntimeException e) {
					// e.g. a malformed url: reported as no reply
				}
				// The request still runs without a listener; only the callback is skipped.
				if (listener == null)
					return;
				final JSONObject data = json;
				final int errorCode = code;
				final String errorMsg = msg;
				// Delivered on the main thread, and dropped if cancelAll ran since submit.
				post(gen, new Runnable() {
					@Override
					public void run() {
						if (data != null) {
							listener.onDao(id, data);
							listener.onComplete(id);
						} else {
							listener.onError(id, errorCode, errorMsg);
						}
					}
				});
			}
		});
	}

	/**
	 * Saves the file at url to FileFromUrl.getFileCachepath(context, name, type) when flag is true,
	 * or to FileFromUrl.getFileMD5Cachepath(context, name, type) when false, name being the part
	 * of url after its last '/'. A file saved before is not loaded again. The listener hears only
	 * of success; a null or empty url is ignored.
	 */
	public static void getFileFromNetwork(Context context, final int id, int type,
			final String url, boolean flag, final FileLoaderListener listener) {
		String name = lastSegment(url);
		if (name == null || listener == null)
			return;
		final File file = new File(flag ? FileFromUrl.getFileCachepath(context, name, type)
				: FileFromUrl.getFileMD5Cachepath(context, name, type));
		saveThenPost(url, file, new Runnable() {
			@Override
			public void run() {
				listener.onFileLoadComplete(id, file.getAbsolutePath());
			}
		});
	}

	/**
	 * Loads the image at url, kept under saveDir (absolute, or else under external storage) by the
	 * MD5 of the url, and decodes it. The listener hears only of a decoded bitmap.
	 */
	public static void getBitmapFromNetwork(final int id, String saveDir, final String url,
			final ImageLoaderListener listener) {
		if (lastSegment(url) == null || listener == null)
			return;
		// Named by the MD5 of the whole url, so urls sharing a last segment do not collide.
		final File file = new File(bitmapDir(saveDir), FileFromUrl.md5(url));
		submit(new Work() {
			@Override
			void run(int gen) throws IOException {
				// A cached file is reused, but it is decoded again on a worker thread on every
				// call.
				if (!file.isFile()) {
					file.getParentFile().mkdirs();
					save(url, file);
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				// A file that does not decode posts nothing and stays in the cache.
				if (bitmap == null)
					return;
				post(gen, new Runnable() {
					@Override
					public void run() {
						listener.onImageLoadComplete(id, bitmap, url);
					}
				});
			}
		});
	}

	/**
	 * Saves the audio at url as FileFromUrl.getFileCachepath(context, fileName, 3), unless it is
	 * there already, and hands its path on.
	 */
	public static void getAudioFromNetwork(Context context, final int id, final String url,
			String fileName, final AudioLoaderListener listener) {
		if (lastSegment(url) == null || listener == null)
			return;
		// Without a name, the MD5 of the url is used.
		if (fileName == null || fileName.length() == 0)
			fileName = FileFromUrl.md5(url);
		final File file = new File(FileFromUrl.getFileCachepath(context, fileName,
				FileFromUrl.TYPE_AUDIO));
		saveThenPost(url, file, new Runnable() {
			@Override
			public void run() {
				listener.onAuidoLoadComplete(id, file.getAbsolutePath());
			}
		});
	}

	/** Saves the file at url unless it is there already, then posts done to the main thread. */
	private static void saveThenPost(final String url, final File file, final Runnable done) {
		submit(new Work() {
			@Override
			void run(int gen) throws IOException {
				if (!file.isFile())
					save(url, file);
				// Posted whether the file was just saved or already there.
				post(gen, done);
			}
		});
	}

	/**
	 * Drops all pending and running work: none of it calls back any more.
	 */
	public static void cancelAll() {
		// Raised first, so callbacks already queued on the main thread find a newer generation and
		// drop themselves.
		generation.incrementAndGet();
		ArrayList<FutureTask<Void>> running;
		synchronized (tasks) {
			// Copied and cleared under the lock; cancel runs done(), which removes from tasks, so
			// looping over tasks itself would change it mid-loop.
			running = new ArrayList<FutureTask<Void>>(tasks);
			tasks.clear();
		}
		// cancel(true) interrupts running jobs, and save checks that flag between buffers.
		for (FutureTask<Void> task : running)
			task.cancel(true);
	}

	private abstract static class Work {
		abstract void run(int gen) throws IOException;
	}

	private static void submit(final Work work) {
		// Taken at submit time, so work queued before cancelAll stays stale even if it starts
		// afterwards.
		final int gen = generation.get();
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				// Only IOException is caught here; a RuntimeException is kept inside the
				// FutureTask, and since nobody calls get it goes unreported and no callback is
				// made.
				try {
					work.run(gen);
				} catch (IOException e) {
					// A failed download is not called back.
				}
			}
		}, null) {
			@Override
			protected void done() {
				synchronized (tasks) {
					tasks.remove(this);
				}
			}
		};
		// Added before execute, so a quick done() cannot remove it before it is added.
		synchronized (tasks) {
			tasks.add(task);
		}
		executor.execute(task);
	}

	private static void post(final int gen, final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The generation captured at submit must still be current when the callback runs
				// on the main thread.
				if (gen == generation.get())
					callback.run();
			}
		});
	}

	/**
	 * @return the part after the last '/', or null when url is empty or ends with '/'
	 */
	private static String lastSegment(String url) {
		if (url == null)
			return null;
		// Example: "a/" gives "" and so null; "abc", with no slash, gives "abc" because
		// lastIndexOf returns -1.
		String name = url.substring(url.lastIndexOf('/') + 1);
		return name.length() == 0 ? null : name;
	}

	private static File bitmapDir(String saveDir) {
		if (saveDir == null)
			saveDir = "";
		// An absolute path is used as is; anything else, including null taken as "", is placed
		// under external storage.
		if (saveDir.startsWith("/"))
			return new File(saveDir);
		return new File(Environment.getExternalStorageDirectory(), saveDir);
	}

	/**
	 * Downloads url into a temporary file beside target, then renames it, so target is never
	 * seen half written.
	 */
	private static void save(String url, File target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		File temp = null;
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			// The temporary file is created in the target's directory, so renameTo stays on one
			// filesystem.
			temp = File.createTempFile("load", ".tmp", target.getParentFile());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					// Checked per buffer, so cancelAll stops a running download; the finally block
					// deletes the partial file.
					if (Thread.currentThread().isInterrupted())
						throw new IOException("cancelled");
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(target))
				throw new IOException("cannot save " + target);
			// Clearing temp marks success, so the finally block does not delete the renamed file.
			temp = null;
		} finally {
			if (temp != null)
				temp.delete();
			conn.disconnect();
		}
	}
}
