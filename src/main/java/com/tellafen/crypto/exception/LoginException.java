/*
 * A CryptoException subtype built for reuse: the public constructors pass LoginException.class
 * when no message is given, while the protected ones let a subclass such as PasswordException
 * supply its own class instead.
 */
package com.tellafen.crypto.exception;

public class LoginException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public LoginException() {
		super(LoginException.class);
	}

	public LoginException(Throwable cause) {
		super(LoginException.class, cause);
	}

	public LoginException(String message) {
		super(message);
	}

	public LoginException(String message, Throwable cause) {
		super(message, cause);
	}

	protected LoginException(Class<? extends Throwable> exClass) {
		super(exClass);
	}

	protected LoginException(Class<? extends Throwable> exClass, Throwable cause) {
		super(exClass, cause);
	}
}
