/*
 * Models one key device held in memory for the process, with SM2 and SM4 done through the org3
 * BouncyCastle copy and RSA through the JCA. The serial number is the prefix plus a random
 * 10-digit number. The device auth key is either the given string or the first 16 bytes of the
 * Base64 SHA-1 of that serial. The first call to app with a non-empty name creates the device's
 * single application: its SO PIN is the last 6 characters of the same hash, with soRetries tries,
 * and its user PIN is "123456" with 10 tries. Once that application exists, any other name returns
 * null. Each Pin counts down on a wrong entry and locks at zero; a correct entry or set restores
 * the full count. The static helpers convert keys and numbers to little-endian or fixed-width
 * big-endian blobs.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org3.bouncycastle.asn1.ASN1InputStream;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.DERNull;
import org3.bouncycastle.asn1.gm.GMNamedCurves;
import org3.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org3.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org3.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org3.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.asn1.x509.DigestInfo;
import org3.bouncycastle.asn1.x9.X9ECParameters;
import org3.bouncycastle.crypto.BufferedBlockCipher;
import org3.bouncycastle.crypto.Digest;
import org3.bouncycastle.crypto.digests.SHA1Digest;
import org3.bouncycastle.crypto.digests.SHA256Digest;
import org3.bouncycastle.crypto.digests.SM3Digest;
import org3.bouncycastle.crypto.engines.SM2Engine;
import org3.bouncycastle.crypto.engines.SM4Engine;
import org3.bouncycastle.crypto.modes.CBCBlockCipher;
import org3.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org3.bouncycastle.crypto.params.ECDomainParameters;
import org3.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org3.bouncycastle.crypto.params.ECPublicKeyParameters;
import org3.bouncycastle.crypto.params.KeyParameter;
import org3.bouncycastle.crypto.params.ParametersWithIV;
import org3.bouncycastle.crypto.params.ParametersWithRandom;
import org3.bouncycastle.math.ec.ECPoint;
import org3.bouncycastle.util.encoders.Base64;

/**
 * Stand-in for the hardware key behind the vendor SDK stand-ins (com.longmai.security.plugin SOF
 * SDK, com.zf.smart / com.zf.nzsmart SKF SDK): one connected device whose applications, PINs (with
 * retry counts and lock), containers, key pairs, certificates and files are kept in memory for the
 * process. The cryptography is real: RSA with the JCA, SM2/SM3/SM4 with the org3 BouncyCastle copy.
 * A device leaves the factory personalised for the first application asked for, the way the
 * callers' own format creates it: SO PIN from the serial number, user PIN "123456".
 */
public class Token {
    public static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN =
            new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

    public final SecureRandom random = new SecureRandom();
    public final String serial;
    public byte[] label;
    public final byte[] authKey;
    public final Map<String, App> apps = new LinkedHashMap<String, App>();
    private final int soRetries;
    private final int fileRights;
    public boolean devAuthed;
    public byte[] challenge = new byte[0];

    public Token(String label, String serialPrefix, String authKey, int soRetries, int fileRights) {
        this.label = label.getBytes();
        this.serial = serialPrefix + String.format("%010d", random.nextInt(Integer.MAX_VALUE));
        this.authKey = authKey != null ? authKey.getBytes() : Arrays.copyOf(serialHash(serial), 16);
        this.soRetries = soRetries;
        this.fileRights = fileRights;
    }

    /** Base64 of the serial number's SHA-1: its first 16 characters are the device auth key, its last 6 the SO PIN. */
    static byte[] serialHash(String serial) {
        try {
            return Base64.encode(MessageDigest.getInstance("SHA-1").digest(serial.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public App app(String name) {
        if (apps.isEmpty() && name != null && name.length() > 0) {
            byte[] h = serialHash(serial);
            String so = new String(h, h.length - 6, 6);
            apps.put(name, new App(so, soRetries, "123456", 10, fileRights));
        }
        return apps.get(name);
    }

    /** A new connection: nobody is logged in or authenticated. */
    public void reset() {
        devAuthed = false;
        for (App a : apps.values())
            a.userIn = a.soIn = false;
    }

    public byte[] random(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        challenge = b.clone();
        return b;
    }

    public static class Pin {
        private String value;
        public final int max;
        public int left;

        Pin(String value, int max) {
            this.value = value;
            this.max = left = max;
        }

        public boolean locked() {
            return left == 0;
        }

        /** Checks a PIN against the retry counter; a lock stays until an unblock. */
        public boolean verify(String pin) {
            if (locked())
                return false;
            if (value.equals(pin)) {
                left = max;
                return true;
            }
            left--;
            return false;
        }

        public void set(String pin) {
            value = pin;
            left = max;
        }
    }

    public static class App {
        public final Pin so, user;
        public final int fileRights;
        public boolean userIn, soIn;
        public final Map<String, Container> containers = new LinkedHashMap<String, Container>();
        public final Map<String, DataFile> files = new LinkedHashMap<String, DataFile>();

        public App(String soPin, int soRetry, String userPin, int userRetry, int fileRights) {
            so = new Pin(soPin, soRetry);
            user = new Pin(userPin, userRetry);
            this.fileRights = fileRights;
        }

        /** 0xFF anyone, 0x10 the user, 0x01 the SO, 0x00 nobody. */
        public boolean may(long rights) {
            return rights == 0xFF || ((rights & 0x10) != 0 && userIn) || ((rights & 0x01) != 0 && soIn);
        }
    }

    public static class DataFile {
        public byte[] data;
        public final int read, write;

        public DataFile(int size, int read, int write) {
            data = new byte[size];
            this.read = read;
            this.write = write;
        }
    }

    public static class Container {
        /** 0 empty, 1 RSA, 2 SM2. */
        public int type;
        public Key sign, exch;
        public byte[] signCert, exchCert;

        public Key key(boolean sign) {
            return sign ? this.sign : exch;
        }

        public void put(boolean sign, Key k) {
            type = k.rsa != null ? 1 : 2;
            if (sign)
                this.sign = k;
            else
                exch = k;
        }
    }

    /** An RSA key pair (rsa) or an SM2 key pair (d, q). */
    public static class Key {
        public RSAPrivateCrtKey rsa;
        public BigInteger d;
        public ECPoint q;

        public int bits() {
            return rsa != null ? rsa.getModulus().bitLength() : 256;
        }

        /** RSAPUBLICKEYBLOB (AlgID, BitLen, Modulus[256], PublicExponent[4]) or ECCPUBLICKEYBLOB (BitLen, X[64], Y[64]). */
        public byte[] publicBlob() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            if (rsa != null) {
                o.write(le(0x10000), 0, 4);
                o.write(le(bits()), 0, 4);
                o.write(fixed(rsa.getModulus(), 256), 0, 256);
                o.write(fixed(rsa.getPublicExponent(), 4), 0, 4);
            } else {
                o.write(le(256), 0, 4);
                o.write(fixed(q.getAffineXCoord().toBigInteger(), 64), 0, 64);
                o.write(fixed(q.getAffineYCoord().toBigInteger(), 64), 0, 64);
            }
            return o.toByteArray();
        }
    }

    public static byte[] le(int n) {
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }

    public static int le(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** Unsigned big-endian, right-aligned in len bytes. */
    public static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, r, len - n, n);
        return r;
    }

    public static BigInteger num(byte[] b, int off, int len) {
        return new BigInteger(1, Arrays.copyOfRange(b, off, off + len));
    }

    public static Key rsaKey(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4));
        Key k = new Key();
        k.rsa = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        return k;
    }

    public static Key rsaKey(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
                             BigInteger dp, BigInteger dq, BigInteger qinv) throws Exception {
        Key k = new Key();
        k.rsa = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, qinv));
        return k;
    }

    /** A PKCS#1 RSAPrivateKey (trailing bytes are ignored). */
    public static Key rsaKey(byte[] der) throws Exception {
        RSAPrivateKey p = RSAPrivateKey.getInstance(new ASN1InputStream(der).readObject());
        return rsaKey(p.getModulus(), p.getPublicExponent(), p.getPrivateExponent(), p.getPrime1(),
                p.getPrime2(), p.getExponent1(), p.getExponent2(), p.getCoefficient());
    }

    public Key sm2Key() {
        BigInteger d;
        do {
            d = new BigInteger(256, random);
        } while (d.signum() == 0 || d.compareTo(SM2.getN().subtract(BigInteger.ONE)) >= 0);
        return sm2Key(d);
    }

    public static Key sm2Key(BigInteger d) {
        Key k = new Key();
        k.d = d;
        k.q = SM2.getG().multiply(d).normalize();
        return k;
    }

    public static ECPoint point(byte[] x, byte[] y) {
        return SM2.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    /** SM2 signature of a digest e that already holds Z: returns {r, s}. */
    public BigInteger[] sm2Sign(BigInteger d, byte[] hash) {
        BigInteger n = SM2.getN(), e = new BigInteger(1, hash);
        while (true) {
            BigInteger k = new BigInteger(n.bitLength(), random);
            if (k.signum() == 0 || k.compareTo(n) >= 0)
                continue;
            BigInteger x1 = SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n))
                continue;
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0)
                return new BigInteger[]{r, s};
        }
    }

    /** SM2 encryption in C1C3C2 order: 04 || x(32) || y(32) || hash(32) || cipher. */
    public byte[] sm2Encrypt(ECPoint q, byte[] in, int off, int len) throws Exception {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), random));
        return e.processBlock(in, off, len);
    }

    public static byte[] sm2Decrypt(BigInteger d, byte[] x, byte[] y, byte[] hash, byte[] cipher, int cipherLen) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(4);
        o.write(fixed(new BigInteger(1, x), 32), 0, 32);
        o.write(fixed(new BigInteger(1, y), 32), 0, 32);
        o.write(hash, 0, 32);
        o.write(cipher, 0, cipherLen);
        byte[] c = o.toByteArray();
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        return e.processBlock(c, 0, c.length);
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), the SM2 signer's identity hash. */
    public static byte[] sm2Z(ECPoint q, byte[] id, int idLen) {
        SM3Digest d = new SM3Digest();
        d.update((byte) (idLen * 8 >> 8));
        d.update((byte) (idLen * 8));
        d.update(id, 0, idLen);
        for (BigInteger v : new BigInteger[]{SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
                SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(),
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()})
            d.update(fixed(v, 32), 0, 32);
        byte[] z = new byte[32];
        d.doFinal(z, 0);
        return z;
    }

    /** GM/T 0006 hash ids: 1 SM3, 2 SHA-1, 4 SHA-256; null for any other. */
    public static Digest digest(long alg) {
        return alg == 1 ? new SM3Digest() : alg == 2 ? new SHA1Digest() : alg == 4 ? new SHA256Digest() : null;
    }

    public static byte[] digestInfo(long alg, byte[] hash, int len) throws Exception {
        ASN1ObjectIdentifier oid = alg == 1 ? GMObjectIdentifiers.sm3 : alg == 2 ? OIWObjectIdentifiers.idSHA1
                : NISTObjectIdentifiers.id_sha256;
        return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), Arrays.copyOf(hash, len)).getEncoded();
    }

    /** PKCS#1 v1.5 signature block (type 1) over the given bytes. */
    public static byte[] rsaSign(Key k, byte[] data, int len) throws Exception {
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(k.rsa);
        s.update(data, 0, len);
        return s.sign();
    }

    /** PKCS#1 v1.5 encryption (type 2) or its inverse. */
    public static byte[] rsaPkcs1(Key k, boolean encrypt, byte[] data, int len) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        if (encrypt)
            c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.RSAPublicKeySpec(k.rsa.getModulus(), k.rsa.getPublicExponent())));
        else
            c.init(Cipher.DECRYPT_MODE, k.rsa);
        return c.doFinal(data, 0, len);
    }

    /** Raw RSA: in^exp mod n, as many bytes as the modulus. */
    public static byte[] rsaRaw(BigInteger n, BigInteger exp, byte[] in, int len) {
        BigInteger m = num(in, 0, len);
        if (m.compareTo(n) >= 0)
            throw new IllegalArgumentException("input too large");
        return fixed(m.modPow(exp, n), (n.bitLength() + 7) / 8);
    }

    /** SM4 (ECB, or CBC with an IV), with PKCS#7 padding or none. */
    public static BufferedBlockCipher sm4(boolean encrypt, byte[] key, byte[] iv, boolean padding) {
        org3.bouncycastle.crypto.BlockCipher e = iv != null ? new CBCBlockCipher(new SM4Engine()) : new SM4Engine();
        BufferedBlockCipher c = padding ? new PaddedBufferedBlockCipher(e) : new BufferedBlockCipher(e);
        KeyParameter kp = new KeyParameter(key, 0, 16);
        c.init(encrypt, iv != null ? new ParametersWithIV(kp, iv, 0, 16) : kp);
        return c;
    }

    /** Decrypts data wrapped under an SM4 session key (ECB); any padding is left for the caller's format to skip. */
    public static byte[] sm4Unwrap(byte[] key, byte[] data, int len) throws Exception {
        BufferedBlockCipher c = sm4(false, key, null, false);
        byte[] out = new byte[c.getOutputSize(len)];
        int n = c.processBytes(data, 0, len, out, 0);
        n += c.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }
}
