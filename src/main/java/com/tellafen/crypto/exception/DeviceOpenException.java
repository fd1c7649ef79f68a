/*
 * A DeviceException subtype with no extra state; the message-free constructors pass this class to
 * the superclass in place of a message text.
 */
package com.tellafen.crypto.exception;

public class DeviceOpenException extends DeviceException {
	private static final long serialVersionUID = 1L;

	public DeviceOpenException() {
		super(DeviceOpenException.class);
	}

	public DeviceOpenException(Throwable cause) {
		super(DeviceOpenException.class, cause);
	}

	public DeviceOpenException(String message) {
		super(message);
	}

	public DeviceOpenException(String message, Throwable cause) {
		super(message, cause);
	}
}
