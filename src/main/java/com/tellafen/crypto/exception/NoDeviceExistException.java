/*
 * A plain CryptoException subtype; the no-message constructors pass this class, and optionally a
 * cause, where the others pass the caller's message text.
 */
package com.tellafen.crypto.exception;

public class NoDeviceExistException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public NoDeviceExistException() {
		super(NoDeviceExistException.class);
	}

	public NoDeviceExistException(Throwable cause) {
		super(NoDeviceExistException.class, cause);
	}

	public NoDeviceExistException(String message) {
		super(message);
	}

	public NoDeviceExistException(String message, Throwable cause) {
		super(message, cause);
	}
}
