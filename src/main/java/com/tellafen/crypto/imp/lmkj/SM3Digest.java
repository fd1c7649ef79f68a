/*
 * Hashes a byte array with the digest held by the signature superclass, which the constructor
 * first sets up for verifying with the given public key.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature {
	//初始化公钥
	public SM3Digest(PublicKey pubKey) throws InvalidKeyException {
		super.engineInitVerify(pubKey);
	}
	/**
	 * 获取执行杂凑算法后的值
	 * 
	 * @param buff
	 *            待摘要的字节数组
	 * 
	 * @return 摘要
	 */
	public byte[] Digest(byte[] buff) {
		digest.update(buff, 0, buff.length);
		
		int len = digest.getDigestSize();

		// The array's length comes from the digest itself, so doFinal fills it exactly.
		byte[] hash = new byte[len];

		digest.doFinal(hash, 0);
		
		return hash;
	}


}
