/*
 * A CryptoException subtype with no fields beyond the serial version; the no-message constructors
 * forward this class, and the cause if any, to the superclass.
 */
package com.tellafen.crypto.exception;

public class ImportKeyPairException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ImportKeyPairException() {
		super(ImportKeyPairException.class);
	}

	public ImportKeyPairException(Throwable cause) {
		super(ImportKeyPairException.class, cause);
	}

	public ImportKeyPairException(String message) {
		super(message);
	}

	public ImportKeyPairException(String message, Throwable cause) {
		super(message, cause);
	}
}
