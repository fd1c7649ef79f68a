/*
 * Thrown by CertParse.verify when a certificate's signature fails to check.
 */
package com.tellafen.pki;

/**
 * 证书链验证失败
 */
public class CertChainVerifyException extends VerifyException {

    public CertChainVerifyException(String message) {
        super(message);
    }
}
