/*
 * CryptoException subtype in which the signers wrap any failure of the underlying Signature or of
 * reading a file, keeping the original as cause.
 */
package com.tellafen.crypto.exception;

public class SignException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public SignException() {
		super(SignException.class);
	}

	public SignException(Throwable cause) {
		super(SignException.class, cause);
	}

	public SignException(String message) {
		super(message);
	}

	public SignException(String message, Throwable cause) {
		super(message, cause);
	}
}
