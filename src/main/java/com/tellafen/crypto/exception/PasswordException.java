/*
 * A LoginException subtype, so catching LoginException also catches it and
 * PasswordWithRetryTimesException; like its parent, the public constructors pass this class when
 * no message is given, and the protected pair forward a subclass's own class.
 */
package com.tellafen.crypto.exception;

public class PasswordException extends LoginException {
	private static final long serialVersionUID = 1L;

	public PasswordException() {
		super(PasswordException.class);
	}

	public PasswordException(Throwable cause) {
		super(PasswordException.class, cause);
	}

	public PasswordException(String message) {
		super(message);
	}

	public PasswordException(String message, Throwable cause) {
		super(message, cause);
	}

	protected PasswordException(Class<? extends Throwable> exClass) {
		super(exClass);
	}

	protected PasswordException(Class<? extends Throwable> exClass, Throwable cause) {
		super(exClass, cause);
	}
}
