package com.gardanex.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body to the recognition cloud and returns its answer. The system property
 * "api.gardanex.com", when set, is the base URL (e.g. http://127.0.0.1:8090) that stands for that
 * host.
 */
public class HttpClientHelper {

	public static String postData(String urlStr, String data) throws IOException {
		String base = System.getProperty("api.gardanex.com");
		if (base != null) {
			urlStr = urlStr.replaceFirst("^https?://api\\.gardanex\\.com", base);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(data.getBytes("UTF-8"));
		}
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** As postData, over https; a failure comes back as the error answer. */
	public static String postData4Https(String urlStr, String data) {
		try {
			return postData(urlStr, data);
		} catch (IOException e) {
			return error(e);
		}
	}

	/** The error answer for a request that could not be made. */
	public static String error(Exception e) {
		JSONObject o = new JSONObject();
		try {
			o.put("code", "-2");
			o.put("message", "网络异常：" + e);
		} catch (Exception ignored) {
			// a string put does not fail
		}
		return o.toString();
	}
}
