/*
 * Signals certificate input that cannot be decoded; Cert's constructors declare it.
 */
package com.tellafen.pki;

/**
 * 证书编码错误
 */
public class CertCodingException extends CertException {

    public CertCodingException(String message) {
        super(message);
    }
}
