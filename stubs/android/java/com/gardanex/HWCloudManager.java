package com.gardanex;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the handwriting cloud recognition SDK's client (com.gardanex.HWCloudManager; caller:
 * the reader's CreateSealActivity, which checks a new seal's handwriting against a name only when
 * its "isVerify" setting is "1"). Plain stand-in until the identity issue brings the cloud service:
 * there is no recognition service, so every request is answered with the SDK's error reply
 * (code other than "0"), and such a check never passes.
 */
public class HWCloudManager {
	public static String UID = "";

	private final String key;

	public HWCloudManager(Context context, String key) {
		this.key = key;
	}

	/** Recognises a handwritten line given as "x,y,...,-1,0" points; here: the service's error reply. */
	public String handLineLanguage(String lang, String points) {
		JSONObject o = new JSONObject();
		try {
			o.put("code", "-1");
			o.put("message", "识别服务不可用");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}
}
