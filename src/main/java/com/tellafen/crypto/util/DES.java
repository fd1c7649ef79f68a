/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding, taking UTF-8 bytes of the
 * text and carrying the ciphertext as Base64 text.
 */
package com.tellafen.crypto.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.util.encoders.Base64;

/**
 * DES加解密文本（License、软证书的soConfig），结果为Base64文本
 */
public class DES {
	/** 内置密钥，取前8字节 */
	private static final String KEY = "YOUR_DES_KEY";

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// A new Cipher is built on each call, so callers share no cipher state, and KEY must have
		// at least 8 characters for substring.
		cipher.init(mode, new SecretKeySpec(KEY.substring(0, 8).getBytes("utf-8"), "DES"));
		return cipher;
	}

	public static String encrypt(String text) throws Exception {
		return new String(Base64.encode(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("utf-8"))), "utf-8");
	}

	public static String decrypt(String text) throws Exception {
		// The input must be Base64 of ciphertext made by encrypt, and the decrypted bytes are read
		// back as UTF-8.
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text)), "utf-8");
	}
}
