/*
 * CryptoException subtype into which SymCrypterFile and SymCrypterLmkj wrap every Cipher update or
 * final failure, keeping the original as cause.
 */
package com.tellafen.crypto.exception;

public class SymCryptException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public SymCryptException() {
		super(SymCryptException.class);
	}

	public SymCryptException(Throwable cause) {
		super(SymCryptException.class, cause);
	}

	public SymCryptException(String message) {
		super(message);
	}

	public SymCryptException(String message, Throwable cause) {
		super(message, cause);
	}
}
