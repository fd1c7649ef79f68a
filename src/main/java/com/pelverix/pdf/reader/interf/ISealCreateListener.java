/*
 * Callback pair for creating a seal: success delivers a JSON string, failure a message.
 */
package com.pelverix.pdf.reader.interf;

/**
 * 印章新办结果监听
 */
public interface ISealCreateListener {
	void onSealCreateSuccess(String json);

	void onSealCreateFailed(String message);
}
