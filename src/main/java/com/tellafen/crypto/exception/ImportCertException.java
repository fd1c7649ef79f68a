/*
 * Only distinguishes its type from other CryptoExceptions; when no message is given, the
 * constructors supply ImportCertException.class to the superclass instead.
 */
package com.tellafen.crypto.exception;

public class ImportCertException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ImportCertException() {
		super(ImportCertException.class);
	}

	public ImportCertException(Throwable cause) {
		super(ImportCertException.class, cause);
	}

	public ImportCertException(String message) {
		super(message);
	}

	public ImportCertException(String message, Throwable cause) {
		super(message, cause);
	}
}
