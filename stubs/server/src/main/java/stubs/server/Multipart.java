package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/** A multipart/form-data body (as okhttp's MultipartBody sends it): its parts, in order. */
final class Multipart {

	/** One part: its form name, its file name (null for a plain field) and its bytes. */
	static final class Part {
		final String name;
		final String fileName;
		final byte[] data;

		Part(String name, String fileName, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private Multipart() {
	}

	/** The parts of a multipart/form-data request (none for any other type). */
	static List<Part> parts(HttpExchange ex) throws IOException {
		List<Part> parts = new ArrayList<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.toLowerCase().indexOf("boundary=");
		if (type == null || !type.toLowerCase().startsWith("multipart/") || b < 0)
			return parts;
		String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] body = Http.body(ex);
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2); // CRLF before the delimiter
			String name = null, fileName = null;
			for (String line : head.split("\r\n")) {
				if (!line.toLowerCase().startsWith("content-disposition:"))
					continue;
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			}
			if (name != null)
				parts.add(new Part(name, fileName, data));
			at = next;
		}
		return parts;
	}

	/** The plain fields of the parts, by name (the query's parameters as well). */
	static Map<String, String> fields(HttpExchange ex, List<Part> parts) throws IOException {
		Map<String, String> m = Http.params(ex);
		for (Part p : parts)
			if (p.fileName == null)
				m.put(p.name, p.text());
		return m;
	}

	/** The first file part of this name, or null. */
	static Part file(List<Part> parts, String name) {
		for (Part p : parts)
			if (p.fileName != null && p.name.equals(name))
				return p;
		return null;
	}

	private static String attribute(String line, String key) {
		for (String item : line.split(";")) {
			item = item.trim();
			if (item.startsWith(key + "=")) {
				String v = item.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
