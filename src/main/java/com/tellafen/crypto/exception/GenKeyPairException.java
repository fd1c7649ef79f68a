/*
 * A CryptoException subtype that only adds a distinct type to catch; message-less constructors
 * pass this class, with or without a cause, upward.
 */
package com.tellafen.crypto.exception;

public class GenKeyPairException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public GenKeyPairException() {
		super(GenKeyPairException.class);
	}

	public GenKeyPairException(Throwable cause) {
		super(GenKeyPairException.class, cause);
	}

	public GenKeyPairException(String message) {
		super(message);
	}

	public GenKeyPairException(String message, Throwable cause) {
		super(message, cause);
	}
}
