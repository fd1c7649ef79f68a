/*
 * Carries no state beyond CryptoException; absent a message, its constructors give the superclass
 * NoCertExistException.class, so the type alone identifies the failure.
 */
package com.tellafen.crypto.exception;

public class NoCertExistException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public NoCertExistException() {
		super(NoCertExistException.class);
	}

	public NoCertExistException(Throwable cause) {
		super(NoCertExistException.class, cause);
	}

	public NoCertExistException(String message) {
		super(message);
	}

	public NoCertExistException(String message, Throwable cause) {
		super(message, cause);
	}
}
