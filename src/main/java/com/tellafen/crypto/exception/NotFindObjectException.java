/*
 * Its message comes from ExceptionMessage.getMessageFormat for this class, with the object name as
 * argument.
 */
package com.tellafen.crypto.exception;

public class NotFindObjectException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public NotFindObjectException(String object) {
		super(ExceptionMessage.getMessageFormat(NotFindObjectException.class, object));
	}
}
