/*
 * Message comes from ExceptionMessage.getMessageFormat for this class, filled with the object
 * string.
 */
package com.tellafen.crypto.exception;

public class PendingException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public PendingException(String object) {
		super(ExceptionMessage.getMessageFormat(PendingException.class, object));
	}
}
