/*
 * Keeps one AES-CTR and HMAC-SHA1 state per entry. pbkdf2Hmac derives key bytes from the password
 * and salt, init takes the AES and MAC keys and resets the counter, then encrypt or decrypt
 * process the data in order, and doFinal gives the authentication code. Because the counter and
 * keystream position carry over between calls, data split across several calls gives the same
 * result as a single call.
 */
package com.elnovex.utils.latest.encryption;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CTR with a little-endian counter starting at 1, and HMAC-SHA1 over the cipher text, as the
 * AE-2 zip encryption uses them. Keys come from PBKDF2-HMAC-SHA1 with 1000 iterations.
 */
public class AesHmac {
    private static final int ITERATIONS = 1000;

    private Cipher mAes;
    private Mac mMac;
    private final byte[] mCounter = new byte[16];
    private final byte[] mStream = new byte[16];
    /**
     * 16 means the current keystream block is used up, so the next byte generates a fresh block.
     */
    private int mUsed = 16;

    public static void pbkdf2Hmac(String password, byte[] salt, byte[] out) {
        try {
            // The key length in bits follows the output size; a 32-byte out asks for a 256-bit
            // key.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, out.length * 8);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            System.arraycopy(key, 0, out, 0, out.length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void init(byte[] aesKey, byte[] macKey) {
        try {
            mAes = Cipher.getInstance("AES/ECB/NoPadding");
            mAes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            mMac = Mac.getInstance("HmacSHA1");
            mMac.init(new SecretKeySpec(macKey, "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Restarting the counter at zero makes the first generated block use counter 1.
        java.util.Arrays.fill(mCounter, (byte) 0);
        mUsed = 16;
    }

    /** Encrypts len bytes of buf in place. */
    public void encrypt(byte[] buf, int off, int len) {
        xor(buf, off, len);
        // The MAC is updated after the XOR, so it covers the cipher text; decrypt updates it
        // before the XOR for the same reason.
        mMac.update(buf, off, len);
    }

    /** Decrypts len bytes of buf in place. */
    public void decrypt(byte[] buf, int off, int len) {
        mMac.update(buf, off, len);
        xor(buf, off, len);
    }

    /** Puts the first out.length bytes of the MAC into out. */
    public void doFinal(byte[] out) {
        byte[] mac = mMac.doFinal();
        // The HMAC-SHA1 result is 20 bytes; a shorter out receives its leading bytes.
        System.arraycopy(mac, 0, out, 0, Math.min(out.length, mac.length));
    }

    private void xor(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (mUsed == 16) {
                // Increments the counter as a 16-byte little-endian number, carrying into the next
                // byte only when one wraps to 0; for example, ff 00 becomes 00 01.
                for (int j = 0; j < 16 && ++mCounter[j] == 0; j++) {
                }
                try {
                    // Encrypting the counter in ECB mode gives the next 16 keystream bytes.
                    mAes.doFinal(mCounter, 0, 16, mStream, 0);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                mUsed = 0;
            }
            buf[i] ^= mStream[mUsed++];
        }
    }
}
