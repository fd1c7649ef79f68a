/*
 * Container failure; the bare and cause constructors pass this class to CryptoException, the
 * message ones pass their text.
 */
package com.tellafen.crypto.exception;

public class ContainerException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ContainerException() {
		super(ContainerException.class);
	}

	public ContainerException(Throwable cause) {
		super(ContainerException.class, cause);
	}

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
