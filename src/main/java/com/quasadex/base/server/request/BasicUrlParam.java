/*
 * Collects query parameters as strings and renders them as a URL-encoded query string that starts
 * with "?".
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 请求在Url后面附加的参数类
 */
public class BasicUrlParam implements UrlParam {

	/**
	 * 各个参数
	 */
	private Map<String, String> params = new HashMap<String, String>();

	/**
	 * A repeated key replaces the earlier value; a null value is stored but skipped by getParam.
	 */
	public void addParam(String key, String data) {
		params.put(key, data);
	}

	public void addParam(String key, int data) {
		params.put(key, Integer.toString(data));
	}

	public void addParam(String key, long data) {
		params.put(key, Long.toString(data));
	}

	public void addParam(String key, boolean data) {
		params.put(key, Boolean.toString(data));
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// 地址拼装
		Set<String> keys = params.keySet();
		// HashMap iteration has no fixed order, so parameters can appear in any order. Only values
		// are encoded; keys are appended as given.
		for (String k : keys) {
			String value = params.get(k);
			if (value != null) {
				if (sb.length() != 0) {
					sb.append("&");
				}
				sb.append(k + "=" + URLEncoder.encode(value, "UTF-8"));
			}
		}
		if (sb.length() == 0) {
			return "";
		}

		// URLEncoder turns a space into "+" and a literal "+" into %2B, so this replace changes
		// only encoded spaces. For example, "a b" becomes "a+b" and then "a%20b".
		return "?" + sb.toString().replace("+", "%20").replace("\n", "");
	}

}
