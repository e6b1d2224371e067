/*
 * Robolectric tests of NetworkHttp against a local com.sun.net.httpserver server on a free
 * loopback port. The server's one handler records each request's body and Content-Type, then
 * answers according to the path. Recorder notes each NetworkListener callback and whether it ran
 * on the main looper. A test starts a request, then await idles the main looper until the expected
 * callbacks arrive; tearDown releases any held /slow reply, cancels all requests and stops the
 * server.
 */
package com.landavia.lib.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkHttpTest {
	private HttpServer server;
	private String base;
	private Context context;
	/** What the server last received: the body and its Content-Type. */
	private volatile byte[] received;
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile String receivedType;
	/**
	 * Holds /slow replies until counted down, either by cancelAllStopsCallbacks or by tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/** Records the callbacks, and whether each ran on the main thread. */
	private class Recorder implements NetworkListener {
		final List<String> calls = new ArrayList<String>();
		JSONObject data;
		int code;

		@Override
		public void onError(int id, int code, String msg) {
			this.code = code;
			record("error " + id);
		}

		@Override
		public void onDao(int id, JSONObject data) {
			this.data = data;
			record("dao " + id);
		}

		@Override
		public void onComplete(int id) {
			record("complete " + id);
		}

		private void record(String call) {
			calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				received = readAll(ex.getRequestBody());
				receivedType = ex.getRequestHeaders().getFirst("Content-Type");
				String path = ex.getRequestURI().getPath();
				byte[] body;
				if (path.equals("/echo")) {
					// a long Chinese text, so that characters straddle the 4 KB read chunks
					StringBuilder text = new StringBuilder();
					for (int i = 0; i < 3000; i++)
						text.append("医生");
					// Strips the form key and URL-decodes the rest, so the name comes back as the
					// client had it before encoding.
					String name = URLDecoder.decode(new String(received, "UTF-8").replace("name=", ""), "UTF-8");
					body = ("{\"status\":{\"code\":\"1\"},\"name\":" + JSONObject.quote(name)
							+ ",\"text\":\"" + text + "\"}").getBytes("UTF-8");
				} else if (path.equals("/slow")) {
					try {
						// Waits at most 5 s, so an unreleased request cannot hold the handler
						// thread forever.
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					body = "{}".getBytes();
				} else if (path.equals("/text")) {
					body = "<html>refused</html>".getBytes();
				} else if (path.startsWith("/files/")) {
					// The body is the request path, so a saved file shows which URL filled it.
					body = path.getBytes("UTF-8");
				} else {
					body = new byte[0];
				}
				// HttpServer takes -1 to mean no body; a length of 0 would instead mean a chunked
				// reply.
				ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Released first, so a /slow handler still waiting returns before the server stops.
		release.countDown();
		NetworkHttp.cancelAll();
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		return out.toByteArray();
	}

	/** Idles the main looper until calls holds n entries, or 5 s have passed. */
	private static void await(List<?> calls, int n) throws InterruptedException {
		// 500 rounds with a 10 ms sleep come to about 5 s. It does not fail on a timeout; the
		// assertions after it do.
		await(calls, n, 500);
	}

	private static void await(List<?> calls, int n, int rounds) throws InterruptedException {
		for (int i = 0; i < rounds && calls.size() < n; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private Recorder post(String path) throws InterruptedException {
		NetworkParameters params = new NetworkParameters();
		// The space and the & check that form encoding escapes them, since a bare & would split
		// the field.
		params.add("name", "张三 & 李四");
		Recorder recorder = new Recorder();
		NetworkHttp.request(7, new NetworkJsonData(base + path, params, "POST", context), recorder);
		// onDao and onComplete arrive in one step
		await(recorder.calls, 1);
		return recorder;
	}

	@Test
	public void jsonReplyReachesDaoThenCompleteOnMainThreadIntact() throws Exception {
		Recorder recorder = post("/echo");
		assertEquals("[dao 7, complete 7]", recorder.calls.toString());
		// a status code other than "0" still reaches onDao
		assertEquals("1", recorder.data.getJSONObject("status").getString("code"));
		assertEquals("张三 & 李四", recorder.data.getString("name"));
		// 3000 pairs make 6000 characters, 18000 bytes in UTF-8. The length and the pattern show
		// that no character broke where the 4 KB reads split it.
		assertEquals(6000, recorder.data.getString("text").length());
		assertTrue(recorder.data.getString("text").matches("(医生)+"));
	}

	@Test
	public void refusalAndUnreachableServerReachOnError() throws Exception {
		// An empty reply ends in onError.
		assertEquals("[error 7]", post("/empty").calls.toString());
		Recorder text = post("/text");
		assertEquals("[error 7]", text.calls.toString());
		assertEquals(NetworkHttp.ERROR_DATA, text.code);
		// Binding port 0 and closing the socket gives a port nothing listens on, so the connection
		// is refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		Recorder down = post("/echo");
		assertEquals("[error 7]", down.calls.toString());
		assertEquals(NetworkHttp.ERROR_NETWORK, down.code);
		// the failure itself is reported, not an empty reply
		try {
			new NetworkJsonData(base + "/echo", new NetworkParameters(), "GET", context).request();
			fail();
		} catch (NetworkException e) {
			assertTrue(e.getCause() instanceof java.net.ConnectException);
		}
	}

	@Test
	public void cancelAllStopsCallbacks() throws Exception {
		Recorder recorder = new Recorder();
		NetworkHttp.request(1, new NetworkJsonData(base + "/slow", new NetworkParameters(), "GET", context), recorder);
		// Gives the request time to reach the server, where it waits on release.
		Thread.sleep(100);
		NetworkHttp.cancelAll();
		release.countDown();
		// Allows about 0.5 s for any late callback; none may come after cancelAll.
		await(recorder.calls, 1, 50);
		assertEquals("[]", recorder.calls.toString());
	}

	@Test
	public void fileLoaderSavesWhereFileFromUrlSays() throws Exception {
		final List<String> paths = new ArrayList<String>();
		FileLoaderListener listener = new FileLoaderListener() {
			@Override
			public void onFileLoadComplete(int id, String filePath) {
				paths.add(id + " " + filePath);
			}
		};
		// The boolean picks the cache path: true gives the one from getFileCachepath, false the
		// one from getFileMD5Cachepath, both built from the file name and the same 1.
		NetworkHttp.getFileFromNetwork(context, 3, 1, base + "/files/a.jpg", true, listener);
		await(paths, 1);
		NetworkHttp.getFileFromNetwork(context, 4, 1, base + "/files/b.jpg", false, listener);
		await(paths, 2);
		String plain = FileFromUrl.getFileCachepath(context, "a.jpg", 1);
		String md5 = FileFromUrl.getFileMD5Cachepath(context, "b.jpg", 1);
		assertEquals("[3 " + plain + ", 4 " + md5 + "]", paths.toString());
		assertEquals("/files/a.jpg", new String(Files.readAllBytes(new File(plain).toPath()), "UTF-8"));
		assertEquals("/files/b.jpg", new String(Files.readAllBytes(new File(md5).toPath()), "UTF-8"));
	}

	@Test
	public void multipartUploadIsTerminatedAndKeepsTheFileIntact() throws Exception {
		File image = File.createTempFile("upload", ".jpg");
		// 0xff and a CR LF pair check that the bytes go out unchanged and are not treated as text
		// lines.
		byte[] data = { 1, 2, 3, (byte) 0xff, '\r', '\n', 4 };
		FileOutputStream out = new FileOutputStream(image);
		out.write(data);
		out.close();
		NetworkParameters params = new NetworkParameters();
		params.add("uid", "9");
		// Runs once with the file and once with a null path, which must still give a closed
		// multipart body.
		for (String path : new String[] { image.getPath(), null }) {
			Recorder recorder = new Recorder();
			NetworkHttp.request(2, new NetworkImage(base + "/empty", params, path), recorder);
			await(recorder.calls, 1);
			// The boundary is what follows "boundary=", whose 9 characters are skipped.
			String boundary = receivedType.substring(receivedType.indexOf("boundary=") + 9);
			// ISO-8859-1 maps each byte to one char, so the strings compare byte for byte.
			String body = new String(received, "ISO-8859-1");
			assertTrue(body, body.endsWith("\r\n--" + boundary + "--"));
			if (path != null) {
				String tail = new String(data, "ISO-8859-1") + "\r\n--" + boundary + "--";
				// The file's bytes must come straight after the blank line that ends the part
				// headers, and end right before the closing boundary.
				assertTrue(body, body.endsWith("\r\n\r\n" + tail));
			}
		}
		image.delete();
	}
}
