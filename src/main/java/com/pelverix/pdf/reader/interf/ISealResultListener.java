/*
 * Callback pair for a signing result: success gets a JSONObject, failure a message string.
 */
package com.pelverix.pdf.reader.interf;

import org.json.JSONObject;

/**
 * 签名结果监听
 */
public interface ISealResultListener {
	void onSealResultSuccess(JSONObject result);

	void onSealResultFailed(String message);
}
