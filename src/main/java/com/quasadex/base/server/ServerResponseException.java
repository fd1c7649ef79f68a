/*
 * Exception carrying the non-zero Result-Code number from a reply, along with its decoded error
 * message.
 */
package com.quasadex.base.server;

/**
 * 服务器返回了错误号（响应头 Result-Code 不为 0）
 */
@SuppressWarnings("serial")
public class ServerResponseException extends Exception {
	private int error;

	public ServerResponseException(int error, String detailMessage) {
		super(detailMessage);
		this.error = error;
	}

	public int getError() {
		return error;
	}
}
