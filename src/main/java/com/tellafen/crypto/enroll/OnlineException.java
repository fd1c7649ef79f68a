package com.tellafen.crypto.enroll;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

/** An online enrolment call failed; the detail message is the server's or the network's. */
public class OnlineException extends CryptoException {
	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(OnlineException.class, "在线办理证书业务失败");
	}

	public OnlineException() {
		super(OnlineException.class);
	}

	public OnlineException(Throwable cause) {
		super(OnlineException.class, cause);
	}
}
