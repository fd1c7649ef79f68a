/*
 * Checks signature bytes over to-be-signed bytes using a certificate string and an algorithm name;
 * a failure throws VerifyException.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.verify.VerifyException;

/**
 * 印章签名验证项
 */
public interface ISealVerifyItemSignature extends ISealVerifyItem {
	void verify(byte[] tbsSign, byte[] signedData, String certSN, String signatureAlgorithm) throws VerifyException;
}
