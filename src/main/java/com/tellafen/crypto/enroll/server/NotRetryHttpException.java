package com.tellafen.crypto.enroll.server;

/** The request's body was already sent and cannot be sent again. */
@SuppressWarnings("serial")
public class NotRetryHttpException extends HttpException {

	public NotRetryHttpException() {
		super("请求已发送，不能重试");
	}
}
