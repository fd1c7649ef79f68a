/*
 * Adds only a type to CryptoException; message-free constructors pass ObjectCreateException.class,
 * with the cause when given, to the superclass.
 */
package com.tellafen.crypto.exception;

public class ObjectCreateException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ObjectCreateException() {
		super(ObjectCreateException.class);
	}

	public ObjectCreateException(Throwable cause) {
		super(ObjectCreateException.class, cause);
	}

	public ObjectCreateException(String message) {
		super(message);
	}

	public ObjectCreateException(String message, Throwable cause) {
		super(message, cause);
	}
}
