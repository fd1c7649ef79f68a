/*
 * A CryptoException subtype without fields of its own; constructors lacking a message pass
 * SetPasswordException.class upward, with the cause when one is given.
 */
package com.tellafen.crypto.exception;

public class SetPasswordException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public SetPasswordException() {
		super(SetPasswordException.class);
	}

	public SetPasswordException(Throwable cause) {
		super(SetPasswordException.class, cause);
	}

	public SetPasswordException(String message) {
		super(message);
	}

	public SetPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
