/*
 * Checked base of CertCodingException and CertParsingException, carrying only a message.
 */
package com.tellafen.pki;

/**
 * 证书异常
 */
public class CertException extends Exception {

    public CertException(String message) {
        super(message);
    }
}
