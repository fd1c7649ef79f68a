/*
 * Checked exception pairing the server's result code with its message; SessionInvalidException
 * extends it.
 */
package com.tellafen.crypto.enroll.server;

/** 服务器返回了错误号（Result-Code 头）及错误信息 */
@SuppressWarnings("serial")
public class ServerResponseException extends Exception {

	private int resultCode;

	public ServerResponseException(int resultCode, String detailMessage) {
		super(detailMessage);
		this.resultCode = resultCode;
	}
}
