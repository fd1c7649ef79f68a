/*
 * Connection failure that extends DeviceException, so any catch of DeviceException also takes it;
 * its bare and cause forms pass this class upward.
 */
package com.tellafen.crypto.exception;

public class ConnectionException extends DeviceException {
	private static final long serialVersionUID = 1L;

	public ConnectionException() {
		super(ConnectionException.class);
	}

	public ConnectionException(Throwable cause) {
		super(ConnectionException.class, cause);
	}

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
