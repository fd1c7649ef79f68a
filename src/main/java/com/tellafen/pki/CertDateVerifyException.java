/*
 * Thrown by CertParse.checkValidity when a date falls outside the validity period.
 */
package com.tellafen.pki;

/**
 * 证书有效期验证失败
 */
public class CertDateVerifyException extends VerifyException {

    public CertDateVerifyException(String message) {
        super(message);
    }
}
