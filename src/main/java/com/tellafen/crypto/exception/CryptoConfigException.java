/*
 * Configuration failure thrown by CryptoConfigFactory methods; the bare and cause constructors
 * pass this class to CryptoException.
 */
package com.tellafen.crypto.exception;

public class CryptoConfigException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CryptoConfigException() {
		super(CryptoConfigException.class);
	}

	public CryptoConfigException(Throwable cause) {
		super(CryptoConfigException.class, cause);
	}

	public CryptoConfigException(String message) {
		super(message);
	}

	public CryptoConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
