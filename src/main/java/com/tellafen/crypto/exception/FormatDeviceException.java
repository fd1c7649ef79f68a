/*
 * Adds nothing to DeviceException but its type; constructors without a message hand
 * FormatDeviceException.class to the superclass, optionally with the cause.
 */
package com.tellafen.crypto.exception;

public class FormatDeviceException extends DeviceException {
	private static final long serialVersionUID = 1L;

	public FormatDeviceException() {
		super(FormatDeviceException.class);
	}

	public FormatDeviceException(Throwable cause) {
		super(FormatDeviceException.class, cause);
	}

	public FormatDeviceException(String message) {
		super(message);
	}

	public FormatDeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
