/*
 * Exception for a certificate detached from its container; the bare and cause constructors pass
 * this class to CryptoException, and the message constructors give explicit text.
 */
package com.tellafen.crypto.exception;

public class CertDetachedContainerException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CertDetachedContainerException() {
		super(CertDetachedContainerException.class);
	}

	public CertDetachedContainerException(Throwable cause) {
		super(CertDetachedContainerException.class, cause);
	}

	public CertDetachedContainerException(String message) {
		super(message);
	}

	public CertDetachedContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
