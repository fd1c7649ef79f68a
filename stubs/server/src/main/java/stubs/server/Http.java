package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/** What the stand-in servers share: reading forms and bodies, and sending answers (gzip when asked). */
final class Http {

	private Http() {
	}

	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		return in.readAllBytes();
	}

	/** The query's parameters and, for an application/x-www-form-urlencoded body, the form's (UTF-8). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), m);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
			parse(new String(body(ex), StandardCharsets.US_ASCII), m);
		return m;
	}

	private static void parse(String s, Map<String, String> m) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.toLowerCase().contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(data);
			}
			data = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** A JSON answer, URL-encoded (UTF-8) as the app's enrolment client decodes it. */
	static void sendUrlEncodedJson(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8",
				URLEncoder.encode(json.toJSONString(), StandardCharsets.UTF_8).getBytes(StandardCharsets.US_ASCII));
	}
}
