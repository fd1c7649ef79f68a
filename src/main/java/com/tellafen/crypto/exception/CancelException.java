/*
 * Cancellation signal; its bare and cause constructors pass this class to CryptoException, the
 * others give explicit text.
 */
package com.tellafen.crypto.exception;

public class CancelException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CancelException() {
		super(CancelException.class);
	}

	public CancelException(Throwable cause) {
		super(CancelException.class, cause);
	}

	public CancelException(String message) {
		super(message);
	}

	public CancelException(String message, Throwable cause) {
		super(message, cause);
	}
}
