/*
 * Encrypts a string to Base64 text and decrypts it back; both directions use UTF-8 and build a
 * fresh Cipher on each call.
 */
package com.tellafen.identity.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The identity server's envelope cipher: DES (ECB, PKCS#5) under the 8-character key, Base64.
 */
public class DES {
    public static String encrypt(String plain, String key) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        // A wrong key or altered text usually fails the padding check with BadPaddingException.
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec reads only the first 8 bytes of the key, and a key shorter than 8 bytes
        // throws InvalidKeyException.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return cipher;
    }
}
