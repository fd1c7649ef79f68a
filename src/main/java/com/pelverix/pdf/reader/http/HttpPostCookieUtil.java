/*
 * Sends a URL-encoded form by HTTP POST, with a Cookie header when one is given, and returns the
 * response body as UTF-8 text through one shared stateless instance. Any exception is logged and
 * turned into an empty string, including a null form or an HTTP error status raised by
 * getInputStream, so callers cannot tell a failure from an empty body.
 */
package com.pelverix.pdf.reader.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 带会话Cookie的表单POST
 */
public class HttpPostCookieUtil {
	private static final HttpPostCookieUtil sHttp = new HttpPostCookieUtil();

	public static HttpPostCookieUtil getHttp() {
		return sHttp;
	}

	/** 以UTF-8表单提交，返回应答正文；连接出错时返回"" */
	public String postRequset(String url, Map<String, String> form, String cookie) {
		try {
			StringBuilder body = new StringBuilder();
			// Entries are joined with '&' in the map's iteration order, and a null value is sent
			// as an empty field, e.g. {a=1, b=null} gives a=1&b=.
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (cookie != null && !cookie.isEmpty())
				conn.setRequestProperty("Cookie", cookie);
			// disconnect sits in the finally, so it runs whether the write and read succeed or
			// throw.
			try {
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream resp = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				try {
					for (int n; (n = in.read(buf)) > 0;)
						resp.write(buf, 0, n);
				} finally {
					in.close();
				}
				return resp.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e("HttpPostCookieUtil", String.valueOf(e));
			return "";
		}
	}
}
