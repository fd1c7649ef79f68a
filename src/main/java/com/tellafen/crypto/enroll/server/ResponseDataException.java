/*
 * Checked exception carrying only a detail message about bad server data.
 */
package com.tellafen.crypto.enroll.server;

/** 服务器返回了错误的数据 */
@SuppressWarnings("serial")
public class ResponseDataException extends Exception {

	public ResponseDataException(String detailMessage) {
		super(detailMessage);
	}
}
