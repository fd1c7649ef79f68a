/*
 * Exposes the digest held by SM3WithSM2Signature as a one-shot hash. The constructor's verify
 * initialization with a public key must run before Digest uses that inherited digest.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature{
	public SM3Digest(PublicKey pubKey)  throws  InvalidKeyException{
		super.engineInitVerify(pubKey);
	}
	public byte[] Digest(byte[] buff){
		digest.update(buff, 0, buff.length);
		int len = digest.getDigestSize();
		byte[] hash = new byte[len];
		digest.doFinal(hash, 0);
		return hash;
	}
}
