package com.longmai.security.plugin;

import java.math.BigInteger;
import java.util.List;

import org3.bouncycastle.crypto.Digest;
import standin.Token;

import static com.longmai.security.plugin.SOF_DeviceLib.*;

/**
 * Stand-in for an application on the Longmai mToken SOF SDK's key (no registry serves it), over the
 * in-memory key of SOF_DeviceLib. Returns 0 or an error code (see SOF_DeviceLib) that
 * SOF_DeviceLib.SOF_GetLastError repeats; a wrong PIN gives 0x63C0 + tries left, a locked one
 * 0x6983. Flags: 1 the signing key/certificate, 0 the encryption one. Algorithms: 0x10000 RSA,
 * 0x20100 SM2; hashes 1 SM3, 2 SHA-1, 4 SHA-256. Blobs are the GM/T 0016 layouts, little-endian
 * lengths and big-endian numbers right-aligned in their fields.
 */
public class SOF_AppLib {
    private final String name;
    private Token.App app;

    SOF_AppLib(String name) {
        this.name = name;
    }

    /** 0 when the device is connected, the application of this name on it and (if asked) the user logged in. */
    private int check(boolean user) {
        if (!connected)
            return fail(NOT_CONNECTED);
        app = token.apps.get(name);
        if (app == null)
            return fail(NO_APP);
        if (user && !app.userIn)
            return fail(DENIED);
        return 0;
    }

    private static int pinFailed(Token.Pin pin, int[] left) {
        left[0] = pin.left;
        return fail(pin.locked() ? LOCKED : WRONG_PIN + pin.left);
    }

    private static int out(byte[] data, byte[] buf, int[] len) {
        if (buf.length < data.length)
            return fail(TOO_SMALL);
        System.arraycopy(data, 0, buf, 0, data.length);
        len[0] = data.length;
        return 0;
    }

    public int SOF_Login(String pin, int[] left) {
        int r = check(false);
        if (r != 0)
            return r;
        if (!app.user.verify(pin))
            return pinFailed(app.user, left);
        left[0] = app.user.left;
        app.userIn = true;
        return 0;
    }

    public int SOF_Logout() {
        int r = check(false);
        if (r == 0)
            app.userIn = false;
        return r;
    }

    public int SOF_ChanegPassWd(String oldPin, String newPin, int[] left) {
        int r = check(false);
        if (r != 0)
            return r;
        if (!app.user.verify(oldPin))
            return pinFailed(app.user, left);
        app.user.set(newPin);
        left[0] = app.user.left;
        return 0;
    }

    public int SOF_UnblockPIN(String soPin, String userPin, int[] left) {
        int r = check(false);
        if (r != 0)
            return r;
        if (!app.so.verify(soPin))
            return pinFailed(app.so, left);
        app.user.set(userPin);
        left[0] = app.so.left;
        return 0;
    }

    public int SOF_EnumContainers(List<String> names) {
        int r = check(false);
        if (r == 0)
            names.addAll(app.containers.keySet());
        return r;
    }

    private Token.Container container(String name) {
        Token.Container c = app.containers.get(name);
        if (c == null)
            fail(NOT_FOUND);
        return c;
    }

    public int SOF_GetContainerInfo(String name, int[] type, int[] signKeyLen, int[] exchKeyLen, int[] signCert, int[] exchCert) {
        int r = check(false);
        Token.Container c = r == 0 ? container(name) : null;
        if (c == null)
            return lastError;
        type[0] = c.type;
        signKeyLen[0] = c.sign != null ? c.sign.bits() : 0;
        exchKeyLen[0] = c.exch != null ? c.exch.bits() : 0;
        signCert[0] = c.signCert != null ? 1 : 0;
        exchCert[0] = c.exchCert != null ? 1 : 0;
        return 0;
    }

    public int SOF_CreateContainer(String name) {
        int r = check(true);
        if (r != 0)
            return r;
        if (app.containers.containsKey(name))
            return fail(EXISTS);
        app.containers.put(name, new Token.Container());
        return 0;
    }

    public int SOF_DeleteContainer(String name) {
        int r = check(true);
        if (r != 0)
            return r;
        return app.containers.remove(name) != null ? 0 : fail(NOT_FOUND);
    }

    public int SOF_ExportUserCert(String name, int signFlag, byte[] cert, int[] len) {
        int r = check(false);
        Token.Container c = r == 0 ? container(name) : null;
        if (c == null)
            return lastError;
        byte[] v = signFlag == 1 ? c.signCert : c.exchCert;
        return v == null ? fail(NOT_FOUND) : out(v, cert, len);
    }

    public int SOF_ImportCertificate(String name, int signFlag, byte[] cert, int len) {
        int r = check(true);
        Token.Container c = r == 0 ? container(name) : null;
        if (c == null)
            return lastError;
        byte[] v = java.util.Arrays.copyOf(cert, len);
        if (signFlag == 1)
            c.signCert = v;
        else
            c.exchCert = v;
        return 0;
    }

    private Token.Key key(String name, int signFlag, boolean user) {
        Token.Container c = check(user) == 0 ? container(name) : null;
        Token.Key k = c == null ? null : c.key(signFlag == 1);
        if (c != null && k == null)
            fail(NOT_FOUND);
        return k;
    }

    public int SOF_ExportPublicKeyBlob(String name, int signFlag, byte[] blob, int[] len) {
        Token.Key k = key(name, signFlag, false);
        return k == null ? lastError : out(k.publicBlob(), blob, len);
    }

    public int SOF_GenKeyPair(String name, int signFlag, int algId, int bits, byte[] blob, int[] len) {
        int r = check(true);
        Token.Container c = r == 0 ? container(name) : null;
        if (c == null)
            return lastError;
        try {
            Token.Key k;
            if (algId == 0x10000)
                k = Token.rsaKey(bits);
            else if (algId == 0x20100)
                k = token.sm2Key();
            else
                return fail(BAD_DATA);
            byte[] b = k.publicBlob();
            if (blob.length < b.length)
                return fail(TOO_SMALL);
            c.put(signFlag == 1, k);
            return out(b, blob, len);
        } catch (Exception e) {
            return fail(BAD_DATA);
        }
    }

    /** blob: AlgID, BitLen, Modulus[256], PublicExponent[4], PrivateExponent[256], Prime1, Prime2, Prime1Exponent, Prime2Exponent, Coefficient [128 each]. */
    public int SOF_ImportExtRSAKeyPair(String name, int signFlag, byte[] blob, int len) {
        int r = check(true);
        Token.Container c = r == 0 ? container(name) : null;
        if (c == null)
            return lastError;
        if (len < 1164)
            return fail(BAD_DATA);
        try {
            BigInteger[] v = new BigInteger[8];
            int[] sizes = {256, 4, 256, 128, 128, 128, 128, 128};
            for (int i = 0, off = 8; i < 8; off += sizes[i++])
                v[i] = Token.num(blob, off, sizes[i]);
            c.put(signFlag == 1, Token.rsaKey(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
            return 0;
        } catch (Exception e) {
            return fail(BAD_DATA);
        }
    }

    /** blob: ECCPRIVATEKEYBLOB (BitLen, PrivateKey[64]); the key goes to the encryption slot. */
    public int SOF_ImportECCKeyPair(String name, byte[] blob, int len) {
        int r = check(true);
        Token.Container c = r == 0 ? container(name) : null;
        if (c == null)
            return lastError;
        if (len < 68)
            return fail(BAD_DATA);
        BigInteger d = Token.num(blob, 4, 64);
        if (d.signum() == 0 || d.compareTo(Token.SM2.getN()) >= 0)
            return fail(BAD_DATA);
        c.put(false, Token.sm2Key(d));
        return 0;
    }

    /** RSA: PKCS#1 v1.5. SM2: X[64] Y[64] HASH[32] CipherLen[4] Cipher, as ECCCIPHERBLOB. */
    public int SOF_PublicEncrypt(String name, int signFlag, byte[] in, int len, byte[] out, int[] outLen) {
        Token.Key k = key(name, signFlag, false);
        if (k == null)
            return lastError;
        try {
            if (k.rsa != null)
                return out(Token.rsaPkcs1(k, true, in, len), out, outLen);
            byte[] c = token.sm2Encrypt(k.q, in, 0, len);
            byte[] b = new byte[164 + len];
            System.arraycopy(c, 1, b, 32, 32);
            System.arraycopy(c, 33, b, 96, 32);
            System.arraycopy(c, 65, b, 128, 32);
            System.arraycopy(Token.le(len), 0, b, 160, 4);
            System.arraycopy(c, 97, b, 164, len);
            return out(b, out, outLen);
        } catch (Exception e) {
            return fail(BAD_DATA);
        }
    }

    public int SOF_PrivateDecrypt(String name, int signFlag, byte[] in, int len, byte[] out, int[] outLen) {
        Token.Key k = key(name, signFlag, true);
        if (k == null)
            return lastError;
        try {
            if (k.rsa != null)
                return out(Token.rsaPkcs1(k, false, in, len), out, outLen);
            int n = Token.le(in, 160);
            byte[] c = java.util.Arrays.copyOfRange(in, 164, 164 + n);
            return out(Token.sm2Decrypt(k.d, java.util.Arrays.copyOfRange(in, 0, 64),
                    java.util.Arrays.copyOfRange(in, 64, 128), java.util.Arrays.copyOfRange(in, 128, 160), c, n), out, outLen);
        } catch (Exception e) {
            return fail(BAD_DATA);
        }
    }

    public int SOF_DigestData(int alg, byte[] in, int len, byte[] out, int[] outLen) {
        int r = check(false);
        if (r != 0)
            return r;
        Digest d = Token.digest(alg);
        if (d == null)
            return fail(BAD_DATA);
        d.update(in, 0, len);
        byte[] h = new byte[d.getDigestSize()];
        d.doFinal(h, 0);
        return out(h, out, outLen);
    }

    public int SOF_SM3Digest(byte[] in, int len, byte[] out, int[] outLen) {
        return SOF_DigestData(1, in, len, out, outLen);
    }

    /** Signs a digest. RSA: PKCS#1 v1.5 over its DigestInfo. SM2: r[64] s[64] over the digest (Z already in it). */
    public int SOF_SignData(String name, int signFlag, int hashAlg, byte[] hash, int len, byte[] sig, int[] sigLen) {
        Token.Key k = key(name, signFlag, true);
        if (k == null)
            return lastError;
        try {
            if (k.rsa != null) {
                byte[] info = Token.digestInfo(hashAlg, hash, len);
                return out(Token.rsaSign(k, info, info.length), sig, sigLen);
            }
            BigInteger[] rs = token.sm2Sign(k.d, java.util.Arrays.copyOf(hash, len));
            byte[] b = new byte[128];
            System.arraycopy(Token.fixed(rs[0], 64), 0, b, 0, 64);
            System.arraycopy(Token.fixed(rs[1], 64), 0, b, 64, 64);
            return out(b, sig, sigLen);
        } catch (Exception e) {
            return fail(BAD_DATA);
        }
    }

    private Token.DataFile file(String name) {
        Token.DataFile f = app.files.get(name);
        if (f == null)
            fail(NOT_FOUND);
        return f;
    }

    public int SOF_GetFileInfo(String name, int[] size, int[] readRights, int[] writeRights) {
        Token.DataFile f = check(false) == 0 ? file(name) : null;
        if (f == null)
            return lastError;
        size[0] = f.data.length;
        readRights[0] = f.read;
        writeRights[0] = f.write;
        return 0;
    }

    public int SOF_ReadFile(String name, int offset, int len, byte[] out) {
        Token.DataFile f = check(false) == 0 ? file(name) : null;
        if (f == null)
            return lastError;
        if (!app.may(f.read))
            return fail(DENIED);
        if (offset < 0 || len < 0 || offset + len > f.data.length || out.length < len)
            return fail(BAD_DATA);
        System.arraycopy(f.data, offset, out, 0, len);
        return 0;
    }

    public int SOF_CreaterFile(String name, int size, int readRights, int writeRights) {
        int r = check(false);
        if (r != 0)
            return r;
        if (!app.may(app.fileRights))
            return fail(DENIED);
        if (app.files.containsKey(name))
            return fail(EXISTS);
        app.files.put(name, new Token.DataFile(size, readRights, writeRights));
        return 0;
    }

    public int SOF_WriteFile(String name, int offset, byte[] data, int len) {
        Token.DataFile f = check(false) == 0 ? file(name) : null;
        if (f == null)
            return lastError;
        if (!app.may(f.write))
            return fail(DENIED);
        if (offset < 0 || offset + len > f.data.length)
            return fail(BAD_DATA);
        System.arraycopy(data, 0, f.data, offset, len);
        return 0;
    }

    public int SOF_DeleteFile(String name) {
        Token.DataFile f = check(false) == 0 ? file(name) : null;
        if (f == null)
            return lastError;
        if (!app.may(f.write))
            return fail(DENIED);
        app.files.remove(name);
        return 0;
    }

    public int SOF_EnumFiles(List<String> names) {
        int r = check(false);
        if (r == 0)
            names.addAll(app.files.keySet());
        return r;
    }
}
