/*
 * CryptoException subtype used by JceVerifier to wrap any exception from Signature update or
 * verify, with the original kept as cause.
 */
package com.tellafen.crypto.exception;

public class VerifyException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public VerifyException() {
		super(VerifyException.class);
	}

	public VerifyException(Throwable cause) {
		super(VerifyException.class, cause);
	}

	public VerifyException(String message) {
		super(message);
	}

	public VerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
