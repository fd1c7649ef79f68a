/*
 * HTTP request failure that can carry a status code; the message-only constructor leaves httpCode
 * at its default of 0.
 */
package com.tellafen.crypto.enroll.server;

/** HTTP 请求异常 */
@SuppressWarnings("serial")
public class HttpException extends Exception {

	/** HTTP 错误码，0 为未知 */
	private int httpCode;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(int httpCode, String detailMessage) {
		super(detailMessage);
		this.httpCode = httpCode;
	}
}
