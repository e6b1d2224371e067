package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the server stand-in keeps: paging, SMS codes, uploads served back. */
public class StubServerTest {
	private StubServer server;
	private int status;

	@Before
	public void start() throws IOException {
		server = StubServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.port() + path;
	}

	private byte[] send(String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in.readAllBytes();
		}
	}

	private JsonObject call(String method, String form) throws IOException {
		byte[] reply = send(StubServer.API + method, "application/x-www-form-urlencoded",
				form.getBytes(StandardCharsets.UTF_8));
		if (status >= 400) {
			return null;
		}
		return JsonParser.parseString(new String(reply, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	@Test
	public void pagesFollowStartAndCount() throws IOException {
		JsonObject data = call("hospitalList", "start=1&count=1").getAsJsonObject("data");
		assertEquals("3", data.get("totalCount").getAsString());
		assertEquals(1, data.getAsJsonArray("list").size());
		assertEquals("2", data.getAsJsonArray("list").get(0).getAsJsonObject().get("id").getAsString());
	}

	@Test
	public void passwordResetNeedsTheSmsCodeSent() throws IOException {
		String phone = "13800000002";
		call("sendSmsCode", "phone=" + phone);
		String code = server.store.smsCode(phone);
		String wrong = code.equals("000000") ? "111111" : "000000";
		call("getPwd", "phone=" + phone + "&code=" + wrong + "&password=secret9");
		assertEquals(400, status);
		call("getPwd", "phone=" + phone + "&code=" + code + "&password=secret9");
		assertEquals(200, status);
		assertEquals("0", call("login", "account=" + phone + "&password=secret9")
				.getAsJsonObject("status").get("code").getAsString());
		// A code works once.
		call("getPwd", "phone=" + phone + "&code=" + code + "&password=secret9");
		assertEquals(400, status);
	}

	@Test
	public void uploadIsServedBackByUrl() throws IOException {
		JsonObject login = call("login", "account=13800000001&password=123456");
		byte[] file = { 1, 2, 3, '\r', '\n', 4 };
		// As the app's uploader writes it: the parameters, then the file part.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(("--B0\r\ncontent-disposition: form-data; name=\"userID\"\r\n\r\n"
				+ login.get("userID").getAsString() + "\r\n--B0\r\ncontent-disposition: form-data; name=\"token\"\r\n\r\n"
				+ login.get("token").getAsString() + "\r\n--B0\r\nContent-Disposition: form-data; name=\"Filedata\"; "
				+ "filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(file);
		body.writeBytes("\r\n--B0--".getBytes(StandardCharsets.UTF_8));
		byte[] reply = send(StubServer.API + "uploadFile", "multipart/form-data; boundary=B0", body.toByteArray());
		String fileUrl = JsonParser.parseString(new String(reply, StandardCharsets.UTF_8)).getAsJsonObject()
				.getAsJsonObject("data").get("url").getAsString();
		assertArrayEquals(file, send(fileUrl.substring(url("").length()), null, null));
	}
}
