/*
 * A CryptoException subtype carrying no state of its own; without a message, its constructors give
 * the superclass this class instead.
 */
package com.tellafen.crypto.exception;

public class DigestException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public DigestException() {
		super(DigestException.class);
	}

	public DigestException(Throwable cause) {
		super(DigestException.class, cause);
	}

	public DigestException(String message) {
		super(message);
	}

	public DigestException(String message, Throwable cause) {
		super(message, cause);
	}
}
