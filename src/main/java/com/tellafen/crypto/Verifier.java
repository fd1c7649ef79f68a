/*
 * Verification contract: feed data with verifyUpdate and check with verifyFinal, or call verify
 * once on whole data and signature.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.VerifyException;

/**
 * 签名验证器
 */
public interface Verifier {
	public void verifyUpdate(byte[] data, int offset, int length) throws VerifyException;

	public boolean verifyFinal(byte[] signature) throws VerifyException;

	public boolean verify(byte[] data, byte[] signature) throws VerifyException;
}
