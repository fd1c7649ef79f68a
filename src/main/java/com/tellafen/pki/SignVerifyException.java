/*
 * Subclass of VerifyException, so catching VerifyException also catches it.
 */
package com.tellafen.pki;

/**
 * 签名验证失败
 */
public class SignVerifyException extends VerifyException {

    public SignVerifyException(String message) {
        super(message);
    }
}
