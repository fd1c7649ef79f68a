/*
 * Checked exception for a failed HTTP request; it can carry an HTTP status code, set by the
 * two-argument constructor or later through setHttpCode.
 */
package com.quasadex.base.server;

/**
 * HTTP 请求异常
 *
 */
@SuppressWarnings("serial")
public class HttpException extends Exception {
	
	/**
	 * httpCode stays at the int default 0 here and in the Throwable constructor.
	 */
	public HttpException(String detailMessage) {
		super(detailMessage);
	}
	
	public HttpException(int httpCode, String detailMessage) {
		super(detailMessage);
		this.httpCode = httpCode;
	}
	
	public HttpException(Throwable r){
		super(r);
	}
	
	/**
	 * HTTP 错误码
	 */
	private int httpCode;

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int code) {
		this.httpCode = code;
	}

}
