package com.tellafen.crypto.enroll.server.response;

import org.json.JSONObject;

/** An enrolment server answer: success ("true" when done), msg, and the call's own fields. */
public class ResponseData {

	private String success;
	private String msg;
	private JSONObject json;

	public static ResponseData parse(JSONObject json) {
		ResponseData rd = new ResponseData();
		rd.success = json.optString("success");
		rd.msg = json.optString("msg");
		rd.json = json;
		return rd;
	}

	public String getSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public JSONObject getJson() {
		return json;
	}
}
