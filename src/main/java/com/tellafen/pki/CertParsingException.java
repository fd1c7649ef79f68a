/*
 * Thrown by CertParse's constructors when the JCA cannot read the certificate.
 */
package com.tellafen.pki;

/**
 * 证书解析错误
 */
public class CertParsingException extends CertException {

    public CertParsingException(String message) {
        super(message);
    }
}
