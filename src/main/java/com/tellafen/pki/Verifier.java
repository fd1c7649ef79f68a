/*
 * A check of a Cert that fails by throwing VerifyException or CertException.
 */
package com.tellafen.pki;

/**
 * 证书验证器
 */
public interface Verifier {

    void verify(Cert c) throws VerifyException, CertException;
}
