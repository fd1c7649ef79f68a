/*
 * Certificate failure; the bare and cause constructors pass this class to CryptoException, the
 * message ones pass their text.
 */
package com.tellafen.crypto.exception;

public class CertException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CertException() {
		super(CertException.class);
	}

	public CertException(Throwable cause) {
		super(CertException.class, cause);
	}

	public CertException(String message) {
		super(message);
	}

	public CertException(String message, Throwable cause) {
		super(message, cause);
	}
}
