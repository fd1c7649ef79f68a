package com.gardanex;

import android.content.Context;
import android.provider.Settings;

import com.gardanex.utils.HttpClientHelper;

import org.json.JSONObject;

// 手写云识别
public class HWCloudManager {
	/** The device's id, sent as "uid" with every recognition request. */
	public static String UID = "";

	private final String key;

	public HWCloudManager(Context context, String key) {
		this.key = key;
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		UID = id == null ? "" : id;
	}

	/**
	 * Recognises a handwritten line: points "x,y,x,y,...,-1,0" ("-1,0" ends a stroke) in the given
	 * language. Returns the service's JSON: code "0" and result (candidates separated by ",0,", each
	 * the characters' codes, comma-separated), else code and message.
	 */
	public String handLineLanguage(String lang, String points) {
		if (lang == null || points == null) {
			return ResultNullError.getValue();
		}
		try {
			JSONObject data = new JSONObject();
			data.put("uid", UID);
			data.put("lang", lang);
			data.put("data", points);
			return HttpClientHelper.postData("https://api.gardanex.com/rt/ws/v1/hand/line/recg?key=" + key, data.toString());
		} catch (Exception e) {
			return HttpClientHelper.error(e);
		}
	}
}
