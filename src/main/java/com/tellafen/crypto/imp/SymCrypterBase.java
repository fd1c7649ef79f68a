/*
 * Implements the array and stream forms of a symmetric cipher on top of two abstract block calls,
 * update and final, that subclasses provide. Buffer sizes come from the algorithm string: the
 * prefix before the first slash sets the block size, and the padding suffix sets how much output
 * one input can grow to. Each array wrapper allocates room, calls the abstract method, then trims
 * to the length it reports.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SymCrypterBase implements SymCrypter {

    /**
     * A full transformation string such as a name, mode and padding joined by slashes; both size
     * helpers read it.
     */
    String alg;

    public SymCrypterBase(String symAlg) {
        alg = symAlg;
    }

    @Override
    public byte[] symCryptUpdate(byte[] in, int inOff, int inLen)
            throws SymCryptException {

        // One extra block of headroom on top of the padded length; for AES with PKCS5Padding and
        // 20 input bytes that is 16 plus 32, so 48 bytes before trimming.
        byte[] out = new byte[getBlockSize() + getOutputLength(inLen)];
        int ret = symCryptUpdate(in, inOff, inLen, out, 0);

        byte[] out2 = new byte[ret];
        System.arraycopy(out, 0, out2, 0, ret);
        return out2;
    }

    @Override
    public byte[] symCryptUpdate(byte[] in) throws SymCryptException {

        byte[] out = new byte[getBlockSize() + getOutputLength(in.length)];
        int ret = symCryptUpdate(in, 0, in.length, out, 0);

        byte[] out2 = new byte[ret];
        System.arraycopy(out, 0, out2, 0, ret);
        return out2;
    }

    @Override
    public byte[] symCryptFinal() throws SymCryptException {
        // Finishing with an empty input flushes whatever the cipher still holds.
        byte[] aa = new byte[] {};
        return symCryptFinal(aa);
    }

    @Override
    public byte[] symCryptFinal(byte[] in) throws SymCryptException {
        byte[] out = new byte[getBlockSize() + getOutputLength(in.length)];
        int ret = symCryptFinal(in, 0, in.length, out, 0);

        byte[] out2 = new byte[ret];
        System.arraycopy(out, 0, out2, 0, ret);
        return out2;
    }

    @Override
    public byte[] symCrypt(byte[] in) throws SymCryptException {
        // Unlike the other wrappers, no extra block is reserved, and the copy is skipped when the
        // result fills the buffer exactly.
        byte[] out = new byte[getOutputLength(in.length)];

        int len = symCryptFinal(in, 0, in.length, out, 0);
        if (len != out.length) {
            byte[] out2 = new byte[len];
            System.arraycopy(out, 0, out2, 0, len);
            return out2;
        }
        return out;
    }

    @Override
    public void symCrypt(InputStream in, OutputStream out)
            throws SymCryptException {

        // Reads 100 blocks at a time, 1600 bytes for AES, with the output buffer sized for that
        // much padded input.
        byte[] buff = new byte[getBlockSize() * 100];
        byte[] enBuff = new byte[getOutputLength(buff.length)];
        int len;
        try {
            while ((len = in.read(buff)) > 0) {
                int enLen = symCryptUpdate(buff, 0, len, enBuff, 0);
                out.write(enBuff, 0, enLen);
            }
            // A final call with zero input bytes writes out any buffered or padded tail.
            int enLen = symCryptFinal(buff, 0, 0, enBuff, 0);
            if (enLen != 0) {
                out.write(enBuff, 0, enLen);
            }
        } catch (IOException e) {
            throw new SymCryptException(e);
        }

    }

    @Override
    public abstract int symCryptUpdate(byte[] in, int inOff, int inLen,
            byte[] out, int outOff) throws SymCryptException;

    @Override
    public abstract int symCryptFinal(byte[] in, int inOff, int inLen,
            byte[] out, int outOff) throws SymCryptException;

    @Override
    public int getOutputLength(int inLen) {

        if (alg.endsWith("NoPadding"))
            return inLen;
        else if (alg.endsWith("PKCS5Padding")) {
            // PKCS5 always adds padding, so 20 bytes of AES input give (1 + 1) * 16 = 32, and a
            // full 32 gives 48.
            return (inLen / getBlockSize() + 1) * getBlockSize();
        } else {
            return inLen;
        }
    }

    @Override
    public int getBlockSize() {
        // Unlisted prefixes yield 0.
        if (alg.startsWith("DES/")) {
            return 8;
        } else if (alg.startsWith("DESede/")) {
            return 8;
        } else if (alg.startsWith("AES/")) {
            return 16;
        } else if (alg.startsWith("SSF33/")) {
            return 16;
        } else if (alg.startsWith("SCB2/")) {
            return 16;
        } else if (alg.startsWith("SMS4/")) {
            return 16;
        } else {
            return 0;
        }
    }

    /**
     * The same prefix mapping as getBlockSize, usable without an instance.
     */
    public static int getIvSize(String alg) {
        if (alg.startsWith("DES/")) {
            return 8;
        } else if (alg.startsWith("DESede/")) {
            return 8;
        } else if (alg.startsWith("AES/")) {
            return 16;
        } else if (alg.startsWith("SSF33/")) {
            return 16;
        } else if (alg.startsWith("SCB2/")) {
            return 16;
        } else if (alg.startsWith("SMS4/")) {
            return 16;
        } else {
            return 0;
        }
    }

    public static boolean isNeedIv(String alg) {
        // Any algorithm string not containing ECB is treated as needing an IV.
        if (alg.indexOf("ECB") == -1)
            return true;
        return false;
    }

}
