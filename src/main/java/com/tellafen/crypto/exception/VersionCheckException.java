/*
 * A CryptoException subtype with no extra state; when built without a message it hands
 * VersionCheckException.class to the superclass instead of text.
 */
package com.tellafen.crypto.exception;

public class VersionCheckException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public VersionCheckException() {
		super(VersionCheckException.class);
	}

	public VersionCheckException(Throwable cause) {
		super(VersionCheckException.class, cause);
	}

	public VersionCheckException(String message) {
		super(message);
	}

	public VersionCheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
