/*
 * Server-reported session failure that also keeps the server's random string; its result code is
 * passed in, not fixed to 3.
 */
package com.tellafen.crypto.enroll.server;

/** 会话无效（Result-Code 3），randomstring 为服务器给出的随机数 */
@SuppressWarnings("serial")
public class SessionInvalidException extends ServerResponseException {

	private String randomstring;

	public SessionInvalidException(int resultCode, String detailMessage, String randomstring) {
		super(resultCode, detailMessage);
		this.randomstring = randomstring;
	}
}
