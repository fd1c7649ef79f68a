/*
 * A PasswordException whose message is formatted by ExceptionMessage for this class, with the
 * retry count as the argument.
 */
package com.tellafen.crypto.exception;

public class PasswordWithRetryTimesException extends PasswordException {
	private static final long serialVersionUID = 1L;

	public PasswordWithRetryTimesException(int retryTimes) {
		super(ExceptionMessage.getMessageFormat(PasswordWithRetryTimesException.class, retryTimes));
	}
}
