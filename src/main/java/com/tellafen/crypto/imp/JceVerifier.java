/*
 * Checks a signature against data fed into a Signature set up for verification, either streamed
 * through verifyUpdate then verifyFinal, or in one verify call that does both steps on a whole
 * array.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.VerifyException;

import java.security.Signature;

/**
 * 用已初始化验证的JCE Signature验证签名
 */
public class JceVerifier implements Verifier {
	private Signature signature;

	public JceVerifier(Signature signature) {
		this.signature = signature;
	}

	@Override
	public void verifyUpdate(byte[] data, int offset, int length) throws VerifyException {
		try {
			signature.update(data, offset, length);
		} catch (Exception e) {
			throw new VerifyException(e);
		}
	}

	@Override
	public boolean verifyFinal(byte[] sig) throws VerifyException {
		try {
			// Signature.verify resets the object to its state after initVerify, so the same
			// verifier can check another message afterwards.
			return signature.verify(sig);
		} catch (Exception e) {
			throw new VerifyException(e);
		}
	}

	@Override
	public boolean verify(byte[] data, byte[] sig) throws VerifyException {
		verifyUpdate(data, 0, data.length);
		return verifyFinal(sig);
	}
}
