/*
 * Holds no state beyond CryptoException; its two message-free constructors substitute this class
 * for the text, and the other two pass the caller's message through.
 */
package com.tellafen.crypto.exception;

public class InitAssistorException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public InitAssistorException() {
		super(InitAssistorException.class);
	}

	public InitAssistorException(Throwable cause) {
		super(InitAssistorException.class, cause);
	}

	public InitAssistorException(String message) {
		super(message);
	}

	public InitAssistorException(String message, Throwable cause) {
		super(message, cause);
	}
}
