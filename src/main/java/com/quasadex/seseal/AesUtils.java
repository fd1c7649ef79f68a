/*
 * The public methods route through doFinal, which builds a fresh Cipher for each call from the
 * derived key. The string variants convert between UTF-8 text and hexadecimal and rethrow any
 * checked failure as IllegalArgumentException.
 */
package com.quasadex.seseal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org3.bouncycastle.util.encoders.Hex;

/**
 * AES 加解密（AES/ECB/PKCS5Padding）。密钥为字符串的 UTF-8 字节，补零或截取到 16 字节；
 * 字符串形式的密文为十六进制。
 */
public class AesUtils {
	private static SecretKeySpec key(String key) {
		// Arrays.copyOf pads with zero bytes or truncates. A 5-byte key becomes 16 bytes with 11
		// trailing zeros, and a 20-byte key loses its last 4, so the key is always 128 bits.
		return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
	}

	private static byte[] doFinal(int mode, byte[] data, String key) throws Exception {
		// Creating a Cipher per call keeps the class stateless, because Cipher instances are not
		// meant to be shared between threads.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key(key));
		return cipher.doFinal(data);
	}

	public static byte[] encrypt(byte[] data, String key) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, data, key);
	}

	public static String encrypttoStr(String data, String key) {
		try {
			return Hex.toHexString(encrypt(data.getBytes(StandardCharsets.UTF_8), key));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String decrypttoStr(String data, String key) {
		try {
			// Bad hex, a wrong key and broken padding all surface as IllegalArgumentException
			// wrapping the cause.
			return new String(doFinal(Cipher.DECRYPT_MODE, Hex.decode(data), key), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
