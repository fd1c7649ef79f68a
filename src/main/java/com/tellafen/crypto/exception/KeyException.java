/*
 * A CryptoException subtype; constructors either forward the caller's message or, lacking one,
 * pass KeyException.class to the superclass.
 */
package com.tellafen.crypto.exception;

public class KeyException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public KeyException() {
		super(KeyException.class);
	}

	public KeyException(Throwable cause) {
		super(KeyException.class, cause);
	}

	public KeyException(String message) {
		super(message);
	}

	public KeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
