/*
 * Passes blocks through a caller-initialised Cipher, wrapping every exception, including a
 * too-small output buffer, in SymCryptException.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import javax.crypto.Cipher;

/**
 * 软证书对称加解密器
 */
public class SymCrypterFile extends SymCrypterBase {
	private Cipher cipher;

	public SymCrypterFile(Cipher cipher, String alg) {
		super(alg);
		this.cipher = cipher;
	}

	@Override
	public int symCryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws SymCryptException {
		try {
			// Returns the bytes written to out, which may be fewer than inLen while the cipher
			// buffers a partial block.
			return cipher.update(in, inOff, inLen, out, outOff);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws SymCryptException {
		try {
			return cipher.doFinal(in, inOff, inLen, out, outOff);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}
}
