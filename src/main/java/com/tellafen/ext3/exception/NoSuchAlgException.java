package com.tellafen.ext3.exception;

/**
 * An algorithm identifier that has no known algorithm. Unchecked, so that it passes through
 * methods that declare only CMSException; the message names the identifier.
 */
public class NoSuchAlgException extends RuntimeException {
	public NoSuchAlgException(String msg, String oid) {
		super(msg);
	}
}
