/*
 * Builds a multipart/form-data POST body in memory and sends it through the HTTP client from
 * getNewHttpClient, using the proxy reported by NetStateManager. The body holds one text part per
 * parameter entry, then an optional file part read from a path, then the closing boundary. A known
 * session is sent as a PHPSESSID cookie, and a PHPSESSID cookie that the client stores afterwards
 * is saved as the new session id. The boundary is computed once when the class loads, so every
 * instance shares it.
 */
package com.landavia.lib.android.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;

public class NetworkImage extends AbsNetwork {
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	/**
	 * MP_BOUNDARY opens each part, and END_MP_BOUNDARY, with its trailing "--", ends the whole
	 * body; all three strings derive from this one value.
	 */
	private static final String BOUNDARY = getBoundry();
	private static final String MP_BOUNDARY = "--" + BOUNDARY;
	private static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";
	private NetworkParameters params;
	private String imgPath;

	public NetworkImage(String url, NetworkParameters params, String imgPath) {
		this.url = url;
		this.params = params;
		this.imgPath = imgPath;
	}

	@Override
	protected String request() throws NetworkException {
	    // Declared outside the try so that the finally block can reach it.
	    HttpPost request = null;
		try {
		    HttpClient client = getNewHttpClient();
			request = new HttpPost(url);
			// 指明使用HTTP代理服务器  
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,NetStateManager.getAPN()); 

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Parameter parts must come first: the closing delimiter follows the file part, so
			// the file part has to be last.
			paramToUpload(bos, params);
			request.setHeader("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);
			imageContentToUpload(bos, imgPath);
			// With no file, no part has written the closing delimiter, so it is appended here;
			// when a file is given, imageContentToUpload has already written it.
			if (imgPath == null)
				bos.write(END_MP_BOUNDARY.getBytes());
			// The whole body, image included, is held in memory before sending.
			ByteArrayEntity formEntity = new ByteArrayEntity(bos.toByteArray());
			bos.close();
			if (hasSession())
				request.setHeader("Cookie", "PHPSESSID=" + getSessionId());
			request.setEntity(formEntity);
			HttpResponse response = null;
			String ret;
			// A status other than 200 still has its body read, and that text and the code travel
			// in the thrown NetworkException.
			synchronized (client) {
				response = client.execute(request);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				ret = readHttpResponse(response);
				if (statusCode != HttpStatus.SC_OK) {
					throw new NetworkException(ret, statusCode);
				}
			}
			// The cast requires getNewHttpClient to return an AbstractHttpClient; otherwise a
			// ClassCastException escapes, since only IOException is caught.
			CookieStore mCookieStore = ((AbstractHttpClient) client)
					.getCookieStore();
			List<Cookie> cookies = mCookieStore.getCookies();
			// Only the first PHPSESSID cookie found is saved; if there is none, the stored session
			// id stays as it was.
			for (int i = 0; i < cookies.size(); i++) {
				// 读取Cookie['PHPSESSID']的值并保存为会话ID
				if ("PHPSESSID".equals(cookies.get(i).getName())) {
					setSessionId(cookies.get(i).getValue());
					break;
				}
			}
			return ret;
		} catch (IOException e) {
			throw new NetworkException(e);
		}
		finally{
		    // abort runs after success as well, once the response text is already in ret.
		    if (request != null)
		        request.abort();
		}
	}

	/**
	 * Each entry becomes the boundary line, a disposition header, a blank line and the value; key
	 * "a" with value "1" writes "--B\r\ncontent-disposition: form-data; name=\"a\"\r\n\r\n1\r\n".
	 * The bytes use the platform default charset, and an empty map writes nothing.
	 */
	private void paramToUpload(OutputStream baos,
			NetworkParameters params) throws NetworkException {

		Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> item = iter.next();
			StringBuilder temp = new StringBuilder(10);
			temp.setLength(0);
			temp.append(MP_BOUNDARY).append("\r\n");
			temp.append("content-disposition: form-data; name=\"")
					.append(item.getKey()).append("\"\r\n\r\n");
			temp.append(item.getValue()).append("\r\n");

			try {
				byte[] res = temp.toString().getBytes();
				baos.write(res);
			} catch (IOException e) {
				throw new NetworkException(e);
			}

		}
	}

	/**
	 * "/sdcard/x.jpg" gives "x.jpg"; a path without a separator is returned whole.
	 */
	private static String getName(String imgPath) {
		int separatorIndex = imgPath.lastIndexOf(File.separator);
		return (separatorIndex >= 0) ? imgPath.substring(separatorIndex + 1,
				imgPath.length()) : imgPath;
	}

	/**
	 * 写入图片的二进制数据<br/>
	 * 
	 * @param out
	 * @param imgPath
	 * @throws NetworkException
	 */
	private void imageContentToUpload(OutputStream out, String imgPath) throws NetworkException {
		// A null path adds no file part, leaving request() to write the closing delimiter.
		if (imgPath == null)
			return;
		StringBuilder temp = new StringBuilder();
		temp.append(MP_BOUNDARY).append("\r\n");
		temp.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"")
				.append(getName(imgPath)).append("\"\r\n");
		Log.e("Xxx", "name : " + getName(imgPath));
		// The part is always labelled image/jpeg, whatever the file holds.
		temp.append("Content-Type: ").append("image/jpeg").append("\r\n\r\n");

		byte[] res = temp.toString().getBytes();
		FileInputStream input = null;
		try {
			out.write(res);
			input = new FileInputStream(imgPath);
			// The file is copied in 50 KB chunks straight after the part header.
			byte[] buffer = new byte[1024 * 50];
			int count = 0;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}

			// The CRLF before the closing "--boundary--" belongs to the delimiter, not to the file.
			out.write(("\r\n" + END_MP_BOUNDARY).getBytes());
		} catch (IOException e) {
			throw new NetworkException(e);
		} finally {
			// A failure while closing the file also surfaces as NetworkException.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					throw new NetworkException(e);
				}
			}
		}
	}

	/**
	 * 获取11位长度的边界boundary
	 */
	private static String getBoundry() {
		// Builds 11 characters from currentTimeMillis plus 1 to 11, picking each by the remainder
		// mod 3: remainder 1 gives an uppercase letter, 65 + time % 26, and remainder 2 gives a
		// lowercase one, 97 + time % 26. For time 1000, 1000 % 3 is 1 and 1000 % 26 is 12, giving
		// 77, 'M'.
		StringBuffer _sb = new StringBuffer();
		for (int t = 1; t < 12; t++) {
			long time = System.currentTimeMillis() + t;
			if (time % 3 == 0) {
				_sb.append((char) time % 9);
			} else if (time % 3 == 1) {
				_sb.append((char) (65 + time % 26));
			} else {
				_sb.append((char) (97 + time % 26));
			}
		}
		return _sb.toString();
	}
}
