package com.tellafen.crypto.enroll.alipay;

/** The payment SDK's answer could not be read. */
@SuppressWarnings("serial")
public class ResultDataParseException extends Exception {

	public ResultDataParseException(String detailMessage) {
		super(detailMessage);
	}
}
