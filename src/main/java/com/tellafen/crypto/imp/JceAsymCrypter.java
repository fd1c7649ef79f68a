/*
 * Each crypt call is one doFinal over the whole input, which also resets the cipher for the next
 * call; any exception, including runtime ones, becomes AsymCryptException.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import javax.crypto.Cipher;

/**
 * 用已初始化的JCE Cipher做非对称加解密
 */
public class JceAsymCrypter implements AsymCrypter {
	private Cipher cipher;

	public JceAsymCrypter(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public byte[] crypt(byte[] data) throws AsymCryptException {
		try {
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
}
