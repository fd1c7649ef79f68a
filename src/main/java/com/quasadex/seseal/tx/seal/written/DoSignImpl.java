/*
 * Implements IDoSign by returning the SHA-1 digest of the input bytes, and reports "SHA1" as its
 * algorithm name.
 */
package com.quasadex.seseal.tx.seal.written;

import com.quasadex.seseal.IDoSign;

import java.security.MessageDigest;

public class DoSignImpl implements IDoSign{

	@Override
	public byte[] sign(byte[] b) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		return digest.digest(b);
	}

	@Override
	public String getSignAlgorithm() {
		return "SHA1";
	}

}
