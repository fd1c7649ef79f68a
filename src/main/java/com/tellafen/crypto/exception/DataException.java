/*
 * Data failure; the bare and cause constructors pass this class to CryptoException, the message
 * ones pass their text.
 */
package com.tellafen.crypto.exception;

public class DataException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public DataException() {
		super(DataException.class);
	}

	public DataException(Throwable cause) {
		super(DataException.class, cause);
	}

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}
}
