/*
 * Checked base of the chain, date and signature verification failures.
 */
package com.tellafen.pki;

/**
 * 验证失败
 */
public class VerifyException extends Exception {

    public VerifyException(String message) {
        super(message);
    }
}
