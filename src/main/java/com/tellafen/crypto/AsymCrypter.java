/*
 * Asymmetric crypt step. Whether it encrypts or decrypts is fixed where it is created, as in
 * Cert.createAsymCrypter.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;

/**
 * 非对称加解密器
 */
public interface AsymCrypter {
	public byte[] crypt(byte[] data) throws AsymCryptException, ConnectionException;
}
