/*
 * Reads an answer's acceptNo and its data object into an insertion-ordered map of item name to
 * string value.
 */
package com.tellafen.crypto.enroll.server.response;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stored values of an application's items, by item name. */
public class ApplyDataResponse {

	private String acceptNo;
	private Map<String, String> data = new LinkedHashMap<String, String>();

	public static ApplyDataResponse parse(JSONObject json) {
		ApplyDataResponse r = new ApplyDataResponse();
		r.acceptNo = json.optString("acceptNo");
		JSONObject data = json.optJSONObject("data");
		// A missing or non-object data leaves the map empty; optString turns a non-string value
		// into its string form.
		for (Iterator<String> names = data == null ? null : data.keys(); names != null && names.hasNext();) {
			String name = names.next();
			r.data.put(name, data.optString(name));
		}
		return r;
	}

	public String getAcceptNo() {
		return acceptNo;
	}

	public Map<String, String> getData() {
		return data;
	}
}
