/*
 * Asymmetric encryption failure; the no-argument and cause forms pass this class to
 * CryptoException, while the message forms supply their own text.
 */
package com.tellafen.crypto.exception;

public class AsymCryptException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public AsymCryptException() {
		super(AsymCryptException.class);
	}

	public AsymCryptException(Throwable cause) {
		super(AsymCryptException.class, cause);
	}

	public AsymCryptException(String message) {
		super(message);
	}

	public AsymCryptException(String message, Throwable cause) {
		super(message, cause);
	}
}
