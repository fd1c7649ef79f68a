/*
 * Reads projectID, businessType and the columns array into an insertion-ordered map from item name
 * to required flag.
 */
package com.tellafen.crypto.enroll.server.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The application form of a project and business type: each item's name and whether it is required. */
public class ApplyFormResponse {

	private String projectID;
	private String businessType;
	private Map<String, Boolean> columns = new LinkedHashMap<String, Boolean>();

	public static ApplyFormResponse parse(JSONObject json) {
		ApplyFormResponse r = new ApplyFormResponse();
		r.projectID = json.optString("projectID");
		r.businessType = json.optString("businessType");
		JSONArray columns = json.optJSONArray("columns");
		// A missing columns array gives no items; required is true only for the exact string
		// "true", so "TRUE" or no field gives false, and a repeated name keeps its first position
		// but takes the later flag.
		for (int i = 0; columns != null && i < columns.length(); i++) {
			JSONObject c = columns.optJSONObject(i);
			r.columns.put(c.optString("name"), "true".equals(c.optString("required")));
		}
		return r;
	}

	public String getProjectID() {
		return projectID;
	}

	public String getBusinessType() {
		return businessType;
	}

	public Map<String, Boolean> getColumns() {
		return columns;
	}
}
