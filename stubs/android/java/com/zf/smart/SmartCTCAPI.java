/*
 * Serves the SKF calls from one in-memory key (standin.Token) through a map from long handles to
 * the objects they stand for: the device marker, applications, container views, digests and
 * session keys. A caller connects first, then opens or creates an application, then opens or
 * creates a container; most writes and private-key operations also need the user PIN verified on
 * that application. Each lookup of an application or container handle checks that it is still on
 * the key, so one deleted since it was opened gives BAD_HANDLE. Connecting and disconnecting both
 * drop every handle and reset the key. Subclasses supply a key of their own through the protected
 * constructor.
 */
package com.zf.smart;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org3.bouncycastle.crypto.BufferedBlockCipher;
import org3.bouncycastle.crypto.Digest;
import org3.bouncycastle.math.ec.ECPoint;
import standin.Token;

/**
 * Stand-in for the Zhongfu SIM key's SKF (GM/T 0016) SDK (no registry serves it): one key, reached
 * under any address, kept in memory (standin.Token). Handles are longs; every call returns 0 or a
 * GM/T 0016 SAR_* code (0x0A000024 wrong PIN with the tries left in the out-parameter, 0x0A000025
 * locked, 0x0A00002F already exists, ...). Out-buffers follow the SKF convention: a null buffer
 * asks for the length. Device authentication is SM4-ECB (0x401) of the last random, zero-padded to
 * 16 bytes, under the first 16 characters of Base64(SHA-1(serial number)).
 */
public class SmartCTCAPI {
    static final long OK = 0, FAIL = 0x0A000001, NOT_SUPPORTED = 0x0A000003, BAD_HANDLE = 0x0A000005,
            BAD_PARAM = 0x0A000006, BAD_LENGTH = 0x0A000010, BAD_DATA = 0x0A000011, KEY_NOT_FOUND = 0x0A00001B,
            CERT_NOT_FOUND = 0x0A00001C, BAD_PADDING = 0x0A00001E, TOO_SMALL = 0x0A000020, PIN_INCORRECT = 0x0A000024,
            PIN_LOCKED = 0x0A000025, APP_EXISTS = 0x0A00002C, NOT_LOGGED_IN = 0x0A00002D, NO_APP = 0x0A00002E,
            EXISTS = 0x0A00002F, NOT_FOUND = 0x0A000031;

    public static class VERSION {
        public byte major, minor;
    }

    public static class DEVICEINFO {
        public byte[] Label = new byte[32];
        public byte[] SerialNumber = new byte[32];
        public VERSION HWVersion = new VERSION();
        public VERSION FirmwareVersion = new VERSION();
        public long DevAuthAlgId;
    }

    public static class RSAPUBLICKEYBLOB {
        public long AlgID;
        public long BitLen;
        public byte[] Modulus = new byte[256];
        public byte[] PublicExponent = new byte[4];
    }

    public static class ECCPUBLICKEYBLOB {
        public long BitLen;
        public byte[] XCoordinate = new byte[64];
        public byte[] YCoordinate = new byte[64];
    }

    public static class ECCPRIVATEKEYBLOB {
        public long BitLen;
        public byte[] PrivateKey = new byte[64];
    }

    public static class ECCCIPHERBLOB {
        public byte[] XCoordinate = new byte[64];
        public byte[] YCoordinate = new byte[64];
        public byte[] HASH = new byte[32];
        public long CipherLen;
        public byte[] Cipher = new byte[0];
    }

    public static class ECCSIGNATUREBLOB {
        public byte[] r = new byte[64];
        public byte[] s = new byte[64];
    }

    public static class ENVELOPEDKEYBLOB {
        public long Version;
        public long ulSymmAlgID;
        public long ulBits;
        public byte[] cbEncryptedPriKey = new byte[64];
        public ECCPUBLICKEYBLOB PubKey = new ECCPUBLICKEYBLOB();
        public ECCCIPHERBLOB ECCCipherBlob = new ECCCIPHERBLOB();
    }

    public static class BLOCKCIPHERPARAM {
        public byte[] IV = new byte[32];
        public long IVLen;
        public long PaddingType;
    }

    public static class FILEATTRIBUTE {
        public long FileSize;
        public long ReadRights;
        public long WriteRights;
    }

    /** The key: SO PIN with 6 tries, files created by the logged-in user, as the callers' format sets it up. */
    private static final Token DEVICE = new Token("ZHONGFU-SIMKEY-V2.0", "ZF", null, 6, 0x10);

    private final Token token;
    private final Map<Long, Object> handles = new HashMap<Long, Object>();
    private long next = 1;

    private static class Dev {
    }

    private static class Con {
        final Token.App app;
        final Token.Container c;

        Con(Token.App app, Token.Container c) {
            this.app = app;
            this.c = c;
        }
    }

    private static class SessionKey {
        final byte[] key;
        final long alg;
        BufferedBlockCipher cipher;
        boolean encrypt;

        SessionKey(byte[] key, long alg) {
            this.key = key;
            this.alg = alg;
        }
    }

    public SmartCTCAPI() {
        this(DEVICE);
    }

    protected SmartCTCAPI(Token token) {
        this.token = token;
    }

    private long put(Object o, long[] h) {
        h[0] = next++;
        handles.put(h[0], o);
        return OK;
    }

    private boolean dev(long h) {
        return handles.get(h) instanceof Dev;
    }

    private Token.App app(long h) {
        Object o = handles.get(h);
        return o instanceof Token.App && token.apps.containsValue(o) ? (Token.App) o : null;
    }

    private Con con(long h) {
        Object o = handles.get(h);
        return o instanceof Con && token.apps.containsValue(((Con) o).app) && ((Con) o).app.containers.containsValue(((Con) o).c)
                ? (Con) o : null;
    }

    private static long out(byte[] data, int len, byte[] buf, long[] bufLen) {
        if (buf != null) {
            if (buf.length < len) {
                bufLen[0] = len;
                return TOO_SMALL;
            }
            System.arraycopy(data, 0, buf, 0, len);
        }
        bufLen[0] = len;
        return OK;
    }

    private static long out(byte[] data, byte[] buf, long[] bufLen) {
        return out(data, data.length, buf, bufLen);
    }

    /** Names each ended by a zero, the list by one more. */
    private static byte[] names(Collection<String> names) {
        StringBuilder b = new StringBuilder();
        for (String n : names)
            b.append(n).append('\0');
        b.append('\0');
        if (names.isEmpty())
            b.append('\0');
        return b.toString().getBytes();
    }

    private static String str(byte[] b) {
        return b == null ? null : new String(b).trim();
    }

    // device

    public long SKF_ConnectDev(byte[] name, long[] phDev) {
        // Any non-empty name reaches the one key in memory, whereas the real SDK connects only to
        // a device present under that name.
        if (name == null || name.length == 0)
            return BAD_PARAM;
        handles.clear();
        token.reset();
        return put(new Dev(), phDev);
    }

    public long SKF_DisConnectDev(long hDev) {
        if (!dev(hDev))
            return BAD_HANDLE;
        handles.clear();
        token.reset();
        return OK;
    }

    public long SKF_GetDevInfo(long hDev, DEVICEINFO info) {
        if (!dev(hDev))
            return BAD_HANDLE;
        info.Label = token.label.clone();
        info.SerialNumber = token.serial.getBytes();
        // Hardware and firmware versions are fixed at 1.0 here, where a real key reports its own.
        info.HWVersion.major = info.FirmwareVersion.major = 1;
        info.HWVersion.minor = info.FirmwareVersion.minor = 0;
        info.DevAuthAlgId = 0x401;
        return OK;
    }

    public long SKF_GenRandom(long hDev, byte[] buf, long len) {
        if (!dev(hDev))
            return BAD_HANDLE;
        if (len < 0 || len > buf.length)
            return BAD_PARAM;
        System.arraycopy(token.random((int) len), 0, buf, 0, (int) len);
        return OK;
    }

    public long SKF_DevAuth(long hDev, byte[] data, long len) {
        if (!dev(hDev))
            return BAD_HANDLE;
        BufferedBlockCipher c = Token.sm4(true, token.authKey, null, false);
        byte[] expected = new byte[16];
        c.processBytes(Arrays.copyOf(token.challenge, 16), 0, 16, expected, 0);
        token.devAuthed = len == 16 && Arrays.equals(expected, Arrays.copyOf(data, 16));
        return token.devAuthed ? OK : FAIL;
    }

    // applications and PINs

    public long SKF_OpenApplication(long hDev, byte[] name, long[] phApp) {
        if (!dev(hDev))
            return BAD_HANDLE;
        Token.App a = token.app(str(name));
        return a == null ? NO_APP : put(a, phApp);
    }

    public long SKF_CloseApplication(long hApp) {
        return handles.remove(hApp) instanceof Token.App ? OK : BAD_HANDLE;
    }

    public long SKF_CreateApplication(long hDev, byte[] name, byte[] soPin, long soRetry, byte[] userPin, long userRetry,
                                      long fileRights, long[] phApp) {
        if (!dev(hDev))
            return BAD_HANDLE;
        if (!token.devAuthed)
            return FAIL;
        String n = str(name);
        if (token.apps.containsKey(n))
            return APP_EXISTS;
        Token.App a = new Token.App(new String(soPin), (int) soRetry, new String(userPin), (int) userRetry, (int) fileRights);
        token.apps.put(n, a);
        return put(a, phApp);
    }

    public long SKF_DeleteApplication(long hDev, byte[] name) {
        if (!dev(hDev))
            return BAD_HANDLE;
        if (!token.devAuthed)
            return FAIL;
        return token.apps.remove(str(name)) != null ? OK : NO_APP;
    }

    private static long pinFailed(Token.Pin p, long[] retry) {
        retry[0] = p.left;
        return p.locked() ? PIN_LOCKED : PIN_INCORRECT;
    }

    /** type 0 the SO (admin) PIN, 1 the user PIN. */
    public long SKF_VerifyPIN(long hApp, long type, byte[] pin, long[] retry) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        Token.Pin p = type == 0 ? a.so : a.user;
        if (!p.verify(new String(pin)))
            return pinFailed(p, retry);
        retry[0] = p.left;
        if (type == 0)
            a.soIn = true;
        else
            a.userIn = true;
        return OK;
    }

    public long SKF_ChangePIN(long hApp, long type, byte[] oldPin, byte[] newPin, long[] retry) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        Token.Pin p = type == 0 ? a.so : a.user;
        if (!p.verify(new String(oldPin)))
            return pinFailed(p, retry);
        p.set(new String(newPin));
        retry[0] = p.left;
        return OK;
    }

    public long SKF_UnblockPIN(long hApp, byte[] soPin, byte[] newUserPin, long[] retry) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        if (!a.so.verify(new String(soPin)))
            return pinFailed(a.so, retry);
        a.user.set(new String(newUserPin));
        retry[0] = a.user.left;
        return OK;
    }

    public long SKF_ClearSecureState(long hApp) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        a.userIn = a.soIn = false;
        return OK;
    }

    // containers, certificates and key pairs

    public long SKF_CreateContainer(long hApp, byte[] name, long[] phCon) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        if (!a.userIn)
            return NOT_LOGGED_IN;
        String n = str(name);
        if (a.containers.containsKey(n))
            return EXISTS;
        Token.Container c = new Token.Container();
        a.containers.put(n, c);
        return put(new Con(a, c), phCon);
    }

    public long SKF_DeleteContainer(long hApp, byte[] name) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        if (!a.userIn)
            return NOT_LOGGED_IN;
        return a.containers.remove(str(name)) != null ? OK : NOT_FOUND;
    }

    public long SKF_OpenContainer(long hApp, byte[] name, long[] phCon) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        Token.Container c = a.containers.get(str(name));
        return c == null ? NOT_FOUND : put(new Con(a, c), phCon);
    }

    public long SKF_CloseContainer(long hCon) {
        return handles.remove(hCon) instanceof Con ? OK : BAD_HANDLE;
    }

    public long SKF_EnumContainer(long hApp, byte[] buf, long[] size) {
        Token.App a = app(hApp);
        return a == null ? BAD_HANDLE : out(names(a.containers.keySet()), buf, size);
    }

    /** 0 empty, 1 RSA, 2 SM2. */
    public long SKF_GetContainerType(long hCon, long[] type) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        type[0] = c.c.type;
        return OK;
    }

    public long SKF_ImportCertificate(long hCon, boolean sign, byte[] cert, long len) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        byte[] v = Arrays.copyOf(cert, (int) len);
        if (sign)
            c.c.signCert = v;
        else
            c.c.exchCert = v;
        return OK;
    }

    public long SKF_ExportCertificate(long hCon, boolean sign, byte[] buf, long[] len) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        byte[] v = sign ? c.c.signCert : c.c.exchCert;
        return v == null ? CERT_NOT_FOUND : out(v, buf, len);
    }

    public long SKF_ExportPublicKey(long hCon, boolean sign, byte[] buf, long[] len) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        Token.Key k = c.c.key(sign);
        return k == null ? KEY_NOT_FOUND : out(k.publicBlob(), buf, len);
    }

    public long SKF_GenRSAKeyPair(long hCon, long bits, RSAPUBLICKEYBLOB blob) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        if (bits != 1024 && bits != 2048)
            return BAD_PARAM;
        try {
            Token.Key k = Token.rsaKey((int) bits);
            c.c.put(true, k);
            blob.AlgID = 0x10000;
            blob.BitLen = bits;
            blob.Modulus = Token.fixed(k.rsa.getModulus(), 256);
            blob.PublicExponent = Token.fixed(k.rsa.getPublicExponent(), 4);
            return OK;
        } catch (Exception e) {
            return FAIL;
        }
    }

    public long SKF_GenECCKeyPair(long hCon, long alg, ECCPUBLICKEYBLOB blob) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        if (alg != 0x20100)
            return NOT_SUPPORTED;
        Token.Key k = token.sm2Key();
        c.c.put(true, k);
        eccBlob(k.q, blob);
        return OK;
    }

    private static void eccBlob(ECPoint q, ECCPUBLICKEYBLOB blob) {
        blob.BitLen = 256;
        blob.XCoordinate = Token.fixed(q.getAffineXCoord().toBigInteger(), 64);
        blob.YCoordinate = Token.fixed(q.getAffineYCoord().toBigInteger(), 64);
    }

    /** The encryption key pair, a PKCS#1 RSAPrivateKey under an SM4-ECB key that is RSA-wrapped (PKCS#1 v1.5) to the signing key. */
    public long SKF_ImportRSAKeyPair(long hCon, long symAlg, byte[] wrappedKey, long wrappedLen, byte[] data, long dataLen) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        if (c.c.sign == null || c.c.sign.rsa == null)
            return KEY_NOT_FOUND;
        if (symAlg != 0x401)
            return NOT_SUPPORTED;
        try {
            byte[] key = Token.rsaPkcs1(c.c.sign, false, wrappedKey, (int) wrappedLen);
            c.c.put(false, Token.rsaKey(Token.sm4Unwrap(key, data, (int) dataLen)));
            return OK;
        } catch (Exception e) {
            return BAD_DATA;
        }
    }

    /** The encryption key pair: the private key under an SM4-ECB key that is SM2-encrypted to the signing key. */
    public long SKF_ImportECCKeyPair(long hCon, ENVELOPEDKEYBLOB env) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        if (c.c.sign == null || c.c.sign.d == null)
            return KEY_NOT_FOUND;
        if (env.ulSymmAlgID != 0x401)
            return NOT_SUPPORTED;
        try {
            ECCCIPHERBLOB w = env.ECCCipherBlob;
            byte[] key = Token.sm2Decrypt(c.c.sign.d, w.XCoordinate, w.YCoordinate, w.HASH, w.Cipher, (int) w.CipherLen);
            byte[] p = Token.sm4Unwrap(key, env.cbEncryptedPriKey, env.cbEncryptedPriKey.length);
            Token.Key k = Token.sm2Key(Token.num(p, 0, Math.min(64, p.length)));
            if (env.PubKey != null && !k.q.equals(Token.point(env.PubKey.XCoordinate, env.PubKey.YCoordinate)))
                return BAD_DATA;
            c.c.put(false, k);
            return OK;
        } catch (Exception e) {
            return BAD_DATA;
        }
    }

    // signatures and private-key operations

    /** PKCS#1 v1.5 signature block over the given bytes (the caller's DigestInfo). */
    public long SKF_RSASignData(long hCon, byte[] data, long len, byte[] sig, long[] sigLen) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        if (c.c.sign == null || c.c.sign.rsa == null)
            return KEY_NOT_FOUND;
        try {
            return out(Token.rsaSign(c.c.sign, data, (int) len), sig, sigLen);
        } catch (Exception e) {
            return BAD_DATA;
        }
    }

    /** SM2 signature of a digest that already holds Z. */
    public long SKF_ECCSignData(long hCon, byte[] hash, long len, ECCSIGNATUREBLOB sig) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        if (c.c.sign == null || c.c.sign.d == null)
            return KEY_NOT_FOUND;
        BigInteger[] rs = token.sm2Sign(c.c.sign.d, Arrays.copyOf(hash, (int) len));
        sig.r = Token.fixed(rs[0], 64);
        sig.s = Token.fixed(rs[1], 64);
        return OK;
    }

    /** keySpec 1 the encryption (exchange) key, 2 the signing key. */
    private Token.Key key(Con c, long keySpec) {
        return keySpec == 2 ? c.c.sign : c.c.exch;
    }

    /** Raw RSA with the private key; the result is as long as the modulus. */
    public long SKF_RSADecrypt(long hCon, long keySpec, byte[] in, long len, byte[] out, long[] outLen) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        Token.Key k = key(c, keySpec);
        if (k == null || k.rsa == null)
            return KEY_NOT_FOUND;
        if (out == null)
            return out(new byte[0], (k.bits() + 7) / 8, null, outLen);
        try {
            return out(Token.rsaRaw(k.rsa.getModulus(), k.rsa.getPrivateExponent(), in, (int) len), out, outLen);
        } catch (Exception e) {
            return BAD_DATA;
        }
    }

    public long SKF_PrvKeyDecrypt(long hCon, long keySpec, ECCCIPHERBLOB cipher, byte[] out, long[] outLen) {
        Con c = con(hCon);
        if (c == null)
            return BAD_HANDLE;
        if (!c.app.userIn)
            return NOT_LOGGED_IN;
        Token.Key k = key(c, keySpec);
        if (k == null || k.d == null)
            return KEY_NOT_FOUND;
        try {
            return out(Token.sm2Decrypt(k.d, cipher.XCoordinate, cipher.YCoordinate, cipher.HASH, cipher.Cipher,
                    (int) cipher.CipherLen), out, outLen);
        } catch (Exception e) {
            return BAD_DATA;
        }
    }

    // public-key operations with outside keys

    /** Raw RSA with the given public key; the result is as long as the modulus. */
    public long SKF_ExtRSAPubKeyOperation(long hDev, RSAPUBLICKEYBLOB key, byte[] in, long len, byte[] out, long[] outLen) {
        if (!dev(hDev))
            return BAD_HANDLE;
        BigInteger n = new BigInteger(1, key.Modulus);
        if (n.signum() == 0)
            return BAD_PARAM;
        if (out == null)
            return out(new byte[0], (n.bitLength() + 7) / 8, null, outLen);
        try {
            return out(Token.rsaRaw(n, new BigInteger(1, key.PublicExponent), in, (int) len), out, outLen);
        } catch (Exception e) {
            return BAD_DATA;
        }
    }

    public long SKF_ExtECCEncrypt(long hDev, ECCPUBLICKEYBLOB key, byte[] in, long len, ECCCIPHERBLOB cipher) {
        if (!dev(hDev))
            return BAD_HANDLE;
        try {
            byte[] c = token.sm2Encrypt(Token.point(key.XCoordinate, key.YCoordinate), in, 0, (int) len);
            cipher.XCoordinate = Token.fixed(new BigInteger(1, Arrays.copyOfRange(c, 1, 33)), 64);
            cipher.YCoordinate = Token.fixed(new BigInteger(1, Arrays.copyOfRange(c, 33, 65)), 64);
            cipher.HASH = Arrays.copyOfRange(c, 65, 97);
            cipher.Cipher = Arrays.copyOfRange(c, 97, c.length);
            cipher.CipherLen = cipher.Cipher.length;
            return OK;
        } catch (Exception e) {
            return BAD_PARAM;
        }
    }

    // digests

    /** SM3 with a public key starts from the signer's Z (GM/T 0009) over the given ID. */
    public long SKF_DigestInit(long hDev, long alg, ECCPUBLICKEYBLOB pub, byte[] id, long idLen, long[] phHash) {
        if (!dev(hDev))
            return BAD_HANDLE;
        Digest d = Token.digest(alg);
        if (d == null)
            return NOT_SUPPORTED;
        if (alg == 1 && pub != null && pub.BitLen != 0) {
            try {
                byte[] z = Token.sm2Z(Token.point(pub.XCoordinate, pub.YCoordinate), id, (int) idLen);
                d.update(z, 0, z.length);
            } catch (Exception e) {
                return BAD_PARAM;
            }
        }
        return put(d, phHash);
    }

    public long SKF_DigestUpdate(long hHash, byte[] data, long len) {
        Object d = handles.get(hHash);
        if (!(d instanceof Digest))
            return BAD_HANDLE;
        ((Digest) d).update(data, 0, (int) len);
        return OK;
    }

    public long SKF_DigestFinal(long hHash, byte[] out, long[] outLen) {
        Object o = handles.get(hHash);
        if (!(o instanceof Digest))
            return BAD_HANDLE;
        Digest d = (Digest) o;
        if (out == null || out.length < d.getDigestSize())
            return out(new byte[0], d.getDigestSize(), out, outLen);
        handles.remove(hHash);
        d.doFinal(out, 0);
        outLen[0] = d.getDigestSize();
        return OK;
    }

    // symmetric

    /** 0x401 SM4-ECB, 0x402 SM4-CBC. */
    public long SKF_SetSymmKey(long hDev, byte[] key, long alg, long[] phKey) {
        if (!dev(hDev))
            return BAD_HANDLE;
        if (alg != 0x401 && alg != 0x402)
            return NOT_SUPPORTED;
        if (key == null || key.length < 16)
            return BAD_PARAM;
        return put(new SessionKey(Arrays.copyOf(key, 16), alg), phKey);
    }

    private long init(long hKey, BLOCKCIPHERPARAM p, boolean encrypt) {
        Object o = handles.get(hKey);
        if (!(o instanceof SessionKey))
            return BAD_HANDLE;
        SessionKey k = (SessionKey) o;
        if (k.alg == 0x402 && p.IVLen < 16)
            return BAD_PARAM;
        k.cipher = Token.sm4(encrypt, k.key, k.alg == 0x402 ? Arrays.copyOf(p.IV, 16) : null, p.PaddingType == 1);
        k.encrypt = encrypt;
        return OK;
    }

    private SessionKey started(long hKey, boolean encrypt) {
        Object o = handles.get(hKey);
        return o instanceof SessionKey && ((SessionKey) o).cipher != null && ((SessionKey) o).encrypt == encrypt
                ? (SessionKey) o : null;
    }

    private long update(long hKey, boolean encrypt, byte[] in, long len, byte[] out, long[] outLen) {
        SessionKey k = started(hKey, encrypt);
        if (k == null)
            return BAD_HANDLE;
        int n = k.cipher.getUpdateOutputSize((int) len);
        if (out == null || out.length < n)
            return out(new byte[0], n, out, outLen);
        outLen[0] = k.cipher.processBytes(in, 0, (int) len, out, 0);
        return OK;
    }

    /** The last input (if any) and the end of the operation, padding included. */
    private long doFinal(long hKey, boolean encrypt, byte[] in, long len, byte[] out, long[] outLen) {
        SessionKey k = started(hKey, encrypt);
        if (k == null)
            return BAD_HANDLE;
        int n = k.cipher.getOutputSize((int) len);
        if (out == null || out.length < n)
            return out(new byte[0], n, out, outLen);
        try {
            int done = len > 0 ? k.cipher.processBytes(in, 0, (int) len, out, 0) : 0;
            outLen[0] = done + k.cipher.doFinal(out, done);
            return OK;
        } catch (org3.bouncycastle.crypto.InvalidCipherTextException e) {
            return BAD_PADDING;
        } catch (RuntimeException e) {
            return BAD_LENGTH;
        } finally {
            k.cipher = null;
        }
    }

    public long SKF_EncryptInit(long hKey, BLOCKCIPHERPARAM p) {
        return init(hKey, p, true);
    }

    public long SKF_Encrypt(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
        return doFinal(hKey, true, in, len, out, outLen);
    }

    public long SKF_EncryptUpdate(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
        return update(hKey, true, in, len, out, outLen);
    }

    public long SKF_EncryptFinal(long hKey, byte[] out, long[] outLen) {
        return doFinal(hKey, true, null, 0, out, outLen);
    }

    public long SKF_DecryptInit(long hKey, BLOCKCIPHERPARAM p) {
        return init(hKey, p, false);
    }

    public long SKF_DecryptUpdate(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
        return update(hKey, false, in, len, out, outLen);
    }

    public long SKF_DecryptFinal(long hKey, byte[] out, long[] outLen) {
        return doFinal(hKey, false, null, 0, out, outLen);
    }

    // files

    private Token.DataFile file(Token.App a, byte[] name) {
        return a.files.get(str(name));
    }

    public long SKF_CreateFile(long hApp, byte[] name, long size, long readRights, long writeRights) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        if (!a.may(a.fileRights))
            return NOT_LOGGED_IN;
        if (file(a, name) != null)
            return EXISTS;
        a.files.put(str(name), new Token.DataFile((int) size, (int) readRights, (int) writeRights));
        return OK;
    }

    public long SKF_DeleteFile(long hApp, byte[] name) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        Token.DataFile f = file(a, name);
        if (f == null)
            return NOT_FOUND;
        if (!a.may(f.write))
            return NOT_LOGGED_IN;
        a.files.remove(str(name));
        return OK;
    }

    public long SKF_EnumFiles(long hApp, byte[] buf, long[] size) {
        Token.App a = app(hApp);
        return a == null ? BAD_HANDLE : out(names(a.files.keySet()), buf, size);
    }

    public long SKF_GetFileInfo(long hApp, byte[] name, FILEATTRIBUTE info) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        Token.DataFile f = file(a, name);
        if (f == null)
            return NOT_FOUND;
        info.FileSize = f.data.length;
        info.ReadRights = f.read;
        info.WriteRights = f.write;
        return OK;
    }

    public long SKF_ReadFile(long hApp, byte[] name, long offset, long size, byte[] out, long[] outLen) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        Token.DataFile f = file(a, name);
        if (f == null)
            return NOT_FOUND;
        if (!a.may(f.read))
            return NOT_LOGGED_IN;
        if (offset < 0 || offset > f.data.length)
            return BAD_PARAM;
        int n = (int) Math.min(size, f.data.length - offset);
        return out(Arrays.copyOfRange(f.data, (int) offset, (int) offset + n), out, outLen);
    }

    public long SKF_WriteFile(long hApp, byte[] name, long offset, byte[] data, long len) {
        Token.App a = app(hApp);
        if (a == null)
            return BAD_HANDLE;
        Token.DataFile f = file(a, name);
        if (f == null)
            return NOT_FOUND;
        if (!a.may(f.write))
            return NOT_LOGGED_IN;
        if (offset < 0 || offset + len > f.data.length)
            return BAD_PARAM;
        System.arraycopy(data, 0, f.data, (int) offset, (int) len);
        return OK;
    }
}
