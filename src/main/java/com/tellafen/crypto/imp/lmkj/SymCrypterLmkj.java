/*
 * Builds its own Cipher from the algorithm string, key and optional IV, then streams data through
 * update and a final doFinal.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 龙脉科技设备的对称加解密器。设备的对称密钥保存在内存中（DeviceLmkj.keys），
 * 加解密在软件中完成；"SMS4"即SM4。
 */
public class SymCrypterLmkj extends SymCrypterBase {
	private Cipher cipher;

	/**
	 * 算法或密钥不可用时抛出IllegalArgumentException（DeviceLmkj.createSymCrypter转为SymCryptException）
	 */
	public SymCrypterLmkj(DeviceLmkj device, String alg, boolean encrypt, byte[] key, byte[] iv) {
		super(alg);
		// For example "SMS4/CBC/PKCS5Padding" becomes "SM4/CBC/PKCS5Padding"; other algorithm
		// strings pass through unchanged.
		String jceAlg = alg.replace("SMS4", "SM4");
		try {
			// A fresh BouncyCastle provider instance is passed directly, so it need not be
			// registered with Security.
			cipher = Cipher.getInstance(jceAlg, new org3.bouncycastle.jce.provider.BouncyCastleProvider());
			// The key algorithm is the part before the first slash, "SM4" in that example.
			SecretKeySpec k = new SecretKeySpec(key, jceAlg.split("/")[0]);
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			// With no IV the cipher is initialised from the key alone, as modes such as ECB
			// expect.
			if (iv == null)
				cipher.init(mode, k);
			else
				cipher.init(mode, k, new IvParameterSpec(iv));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public int symCryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws SymCryptException {
		try {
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
