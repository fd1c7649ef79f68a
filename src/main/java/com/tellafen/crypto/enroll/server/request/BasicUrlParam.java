/*
 * Collects name/value pairs and renders them as a URL query string that starts with '?', or as an
 * empty string when no value is non-null.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BasicUrlParam implements UrlParam {
	
	private Map<String, String> params = new HashMap<String, String>();
	
	public void addParam(String name, String value) {
		params.put(name, value);
	}
	public void addParam(String name, int value) {
		params.put(name, Integer.toString(value));
	}
	public void addParam(String name, long value) {
		params.put(name, Long.toString(value));
	}
	public void addParam(String name, boolean value) {
		params.put(name, Boolean.toString(value));
	}

	public String getParam() throws UnsupportedEncodingException {
		
		StringBuilder sb = new StringBuilder();
		
		// HashMap iteration order is unspecified, so parameters may appear in a different order
		// from the one in which they were added.
		Set<String> keys = params.keySet();
		for (String k : keys) {
			String value = params.get(k);
			if (value == null) {
				continue;
			}
			if (sb.length() != 0) {
				sb.append("&");
			}
			// Only values are encoded; keys are appended as they are, and the encoder's '+' for
			// spaces becomes %20.
			sb.append(k + "=" + URLEncoder.encode(params.get(k)).replace("+", "%20"));
		}

		if (sb.length() == 0) {
			return "";
		}
		
		// These replacements act on the whole string, keys included: a literal '+' becomes %2B and
		// newlines are removed.
		return "?" + sb.toString().replace("+", "%2B").replace("\n", "");
	}
}
