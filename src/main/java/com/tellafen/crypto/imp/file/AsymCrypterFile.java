/*
 * crypt runs one doFinal over the whole input with a Cipher the caller initialised, which also
 * resets it for reuse; every exception becomes AsymCryptException.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import javax.crypto.Cipher;

/**
 * 软证书非对称加解密器
 */
public class AsymCrypterFile implements AsymCrypter {
	private Cipher cipher;

	public AsymCrypterFile(Cipher cipher) {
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
