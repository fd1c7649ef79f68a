/*
 * Device failure and base of ConnectionException; the protected constructors let a subclass pass
 * its own class to CryptoException, while the public bare and cause forms pass DeviceException
 * itself.
 */
package com.tellafen.crypto.exception;

public class DeviceException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public DeviceException() {
		super(DeviceException.class);
	}

	public DeviceException(Throwable cause) {
		super(DeviceException.class, cause);
	}

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(String message, Throwable cause) {
		super(message, cause);
	}

	protected DeviceException(Class<? extends Throwable> exClass) {
		super(exClass);
	}

	protected DeviceException(Class<? extends Throwable> exClass, Throwable cause) {
		super(exClass, cause);
	}
}
