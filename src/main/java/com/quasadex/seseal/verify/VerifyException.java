/*
 * Verification failure carrying a numeric error code beside its message. The message is also
 * passed to Exception, so getMessage and getErrorMessage return the same text.
 */
package com.quasadex.seseal.verify;

/**
 * 验证失败异常，带错误号
 */
@SuppressWarnings("serial")
public class VerifyException extends Exception {
	private int errorCode;
	private String errorMessage;

	public VerifyException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
