/*
 * Static helpers that send POST requests with HttpURLConnection. sPost sends a URL-encoded form
 * body and turns every error into "". post sends multipart form data and throws IOException.
 * deleteMsg runs sPost on a new thread. Both POST methods open the connection through open, read
 * the reply through read as UTF-8 text, and disconnect in finally.
 */
package com.britevio.nearmyhome.util;

import android.util.Log;

import com.britevio.nearmyhome.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 网络请求
 */
public class MyHttpClient {

	private static final String TAG = "MyHttpClient";
	/**
	 * 10 000 ms, applied to both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;
	/**
	 * Per the multipart format, this string must not occur inside any part's content, or the
	 * server splits the body at the wrong place.
	 */
	private static final String BOUNDARY = "----NearMyHomeBoundary";

	/**
	 * 表单POST，params为已拼好的 a=b&c=d；失败返回""
	 */
	public static String sPost(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// params is written exactly as given, so the caller must already have URL-encoded each
			// value.
			out.write(params.getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			Log.e(TAG, "sPost " + url + " : " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * multipart/form-data POST：文本参数和文件
	 */
	public static String post(String url, Map<String, String> params,
			Map<String, File> files) throws IOException {
		// Opened outside the try, so an IOException from open reaches the caller without the
		// finally block running.
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			// Each text part is the boundary line, a disposition header naming the field, a text
			// content type, a blank line, then the value and CRLF.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
						+ entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
			// Each file becomes one part with its file name in the header, and its bytes are
			// copied in 8 KB chunks.
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				out.write(("--" + BOUNDARY + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary, with its trailing "--", marks the end of the body.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return read(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 清除未读消息标记（在自己的线程里请求）
	 */
	public static void deleteMsg(final String userId) {
		new Thread() {
			@Override
			public void run() {
				// The reply is only logged; the caller gets nothing back and is not told of a
				// failure.
				String result = sPost(Constant.DEL_MSG, "userId=" + userId);
				Log.e(TAG, "deleteMsg = " + result);
			}
		}.start();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// Reading the input stream sends the request and waits for the response status before any
		// body bytes arrive.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			body.write(buffer, 0, len);
		}
		in.close();
		// Always decoded as UTF-8, whatever charset the response header declares.
		return body.toString("UTF-8");
	}
}
