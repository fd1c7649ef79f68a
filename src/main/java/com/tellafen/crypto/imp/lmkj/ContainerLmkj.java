/*
 * Represents one named key container on a device reached through DeviceLmkj and its SOF_AppLib
 * handle, caching certificates and public keys for a sign slot and a crypt slot. The type string
 * given at construction ("RSA" or "SM2") selects the signing algorithm, the key-generation
 * parameters and the private-key import path. Operations that touch the device first make sure it
 * is opened or logged in, then fetch the app handle with GetApp and turn a nonzero device return
 * into a typed exception. RSA keys move to and from the device as fixed-layout byte blobs, which
 * importKeyPair builds and byte2publickey reads.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.spec.ECParameterSpec;
import org2.bouncycastle.jce.spec.ECPublicKeySpec;
import org2.bouncycastle.math.ec.ECPoint;

public class ContainerLmkj extends ContainerBase {

    static {
        // Registers the Bouncy Castle provider when the class loads; byte2publickeyForECC asks for
        // the "EC" KeyFactory by this provider's name and would fail without it.
        Security.addProvider(new BouncyCastleProvider());
    }

    private String containerName;
    private Cert signCert;
    private Cert cryptCert;
    private X509Certificate signX509Cert;
    private X509Certificate cryptX509Cert;
    private PublicKey signPubKey;
    private PublicKey cryptPubKey;
    /**
     * Raw SM2 public-key bytes as the device returned them; getPubKey falls back to these only
     * when the matching RSA PublicKey field is null.
     */
    private byte[] sm2SignPubKey = null;
    private byte[] sm2CryptPubKey = null;
    private String type;
    /**
     * Key sizes kept per slot through setKeyLen and getKeyLen; nothing in this class derives them.
     */
    private int signKeyLen;
    private int cryptKeyLen;


    public X509Certificate getSignX509Cert() {
        return this.signX509Cert;
    }

    /**
     * Also wraps the certificate in a CertImp for getCert(true); if that construction throws, the
     * exception is dropped and signCert keeps its earlier value while signX509Cert already holds
     * the new one.
     */
    public void setSignX509Cert(X509Certificate cer) {
        this.signX509Cert = cer;
        try {
            this.signCert = new CertImp(this, this.signX509Cert);
        } catch (Exception x) {
        }
    }

    public X509Certificate getCryptX509Cert() {
        return this.cryptX509Cert;
    }

    public void setCryptX509Cert(X509Certificate cer) {
        this.cryptX509Cert = cer;
        try {
            this.cryptCert = new CertImp(this, this.cryptX509Cert);
        } catch (Exception x) {

        }
    }

    public java.security.PublicKey getRSASignPubKey() {
        return this.signPubKey;
    }

    public void setRSASignPubKey(java.security.PublicKey pubKey) {
        this.signPubKey = pubKey;
    }

    public java.security.PublicKey getRSACryptPubKey() {
        return this.cryptPubKey;
    }

    public void setRSACryptPubKey(java.security.PublicKey pubKey) {
        this.cryptPubKey = pubKey;
    }

    /**
     * Stores its own copy of the array, so later changes to the caller's buffer do not reach
     * getPubKey(true).
     */
    public void setSM2SignPubKey(byte[]pubKey) {
        this.sm2SignPubKey = new byte[pubKey.length];
        System.arraycopy(pubKey,0,this.sm2SignPubKey,0,pubKey.length);
    }

    public void setSM2CryptPubKey(byte[]pubKey) {
        this.sm2CryptPubKey = pubKey;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    /**
     * true selects the sign slot, false the crypt slot; a slot never set reads 0.
     */
    public int getKeyLen(boolean sign) {
        return sign? this.signKeyLen:this.cryptKeyLen;
    }

    public void setKeyLen(boolean sign, int keyLen) {
        if (sign)
            this.signKeyLen = keyLen;
        else this.cryptKeyLen = keyLen;
    }

    public ContainerLmkj(DeviceLmkj device, String type, String containerName) {
        super(device);
        this.type = type;
        this.containerName = containerName;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public Cert getCert(boolean sign) throws NoCertExistException {
        // Returns the cached Cert built by setSignX509Cert or setCryptX509Cert; an empty slot
        // raises NoCertExistException instead of returning null.
        if (sign)
            if (this.signCert == null)
                throw new NoCertExistException();
            else
                return this.signCert;
        else if (this.cryptCert == null)
            throw new NoCertExistException();
        else
            return this.cryptCert;
    }

    @Override
    public String[] supportSignAlgs() {
        // Any type other than "SM2" or "RSA" yields an empty array rather than null.
        if ("SM2".equals(this.type))
            return new String[]{"SM3WithSM2"};
        else if ("RSA".equals(this.type))
            return new String[]{"SHA1WithRSA"};
        else
            return new String[]{};
    }

    @Override
    public Signer createSigner(String algName) throws SignException, LoginException, ConnectionException {
        try {
            // Opens the device on demand, then logs in if needed, so the signer is built on a
            // ready device; an open failure becomes SignException, while login failures propagate
            // unchanged.
            if (!this.getDevice().isOpened())
                this.getDevice().open();
        } catch (DeviceOpenException ex) {
            ex.printStackTrace();
            throw new SignException(ex);
        }

        if (!this.getDevice().isLogined())
            this.getDevice().login();

        try {
            return new SignerLmkj(this, algName, this.type);
        } catch (Exception ex) {

            throw new SignException(ex);
        }
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean forEncrypt) throws AsymCryptException, LoginException, ConnectionException {
        try {
            // Same open-then-login order as createSigner, but any open failure is reported as
            // ConnectionException.
            if (!this.getDevice().isOpened())
                this.getDevice().open();
        } catch (Exception ex) {
            throw new ConnectionException(ex);
        }

        if (!this.getDevice().isLogined())
            this.getDevice().login();
        try {

            return new AsymCrypterLmkj(this, forEncrypt, this.type);
        } catch (Exception ex) {
            throw new AsymCryptException(ex);
        }
    }

    @Override
    public void setCert(boolean sign, Cert cert)
            throws ImportCertException, LoginException {
        // Logs in first because the import needs an authenticated app handle; a
        // ConnectionException during login is reported as LoginException.
        DeviceLmkj device = (DeviceLmkj) this.getDevice();
        if (!device.isLogined()) {
            try {
                device.login();
            } catch (ConnectionException c) {
                throw new LoginException();
            }
        }

        SOF_AppLib app = null;
        try {
            app = device.GetApp();
        } catch (DeviceException e) {
            e.printStackTrace();
            throw new ImportCertException();
        }

        byte[] c = null;
        try {
            c = cert.getX509Certificate().getEncoded();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            throw new ImportCertException();
        }
        // Passes 1 for the sign slot and 0 for the crypt slot together with the DER encoding; only
        // the device copy changes, the cached cert fields stay as they were.
        int rtn = app.SOF_ImportCertificate(containerName, sign ? 1 : 0, c, c.length);
        if (rtn != 0) {
            SOF_DeviceLib.SOF_GetLastError();
            throw new ImportCertException();
        }
    }

    @Override
    public void generateKeyPair(int keyLen) throws GenKeyPairException, LoginException {
        DeviceLmkj device = (DeviceLmkj) this.getDevice();
        // Without a prior login the method returns quietly, generating nothing and throwing
        // nothing.
        if (!device.isLogined()) {
            return;
        }

        SOF_AppLib app = null;
        try {
            app = device.GetApp();
        } catch (DeviceException e) {
            e.printStackTrace();
            throw new GenKeyPairException();
        }

        // The output buffer is sized to keyLen bytes, and keybits[0] carries the requested length
        // into the call.
        byte[] pubKey = new byte[keyLen];
        int[] keybits = new int[2];
        keybits[0] = keyLen;
        if (this.getType().equals("RSA")) {

            // The device fills pubKey with a blob that byte2publickey parses into the sign slot's
            // key; that parse reads 268 bytes, so keyLen must be at least 268, as 1024 or 2048
            // are.
            if (app.SOF_GenKeyPair(containerName, 1, 65536, keyLen, pubKey, keybits) != 0)
                throw new GenKeyPairException();

            this.setRSASignPubKey(byte2publickey(pubKey));

        }

        else {

            // Every non-RSA type takes this branch, storing the raw bytes unparsed as the SM2 sign
            // key; both branches pass 1 and fill the sign slot.
            if (app.SOF_GenKeyPair(containerName,1,131328,keyLen, pubKey, keybits) != 0)
                throw new GenKeyPairException();
            this.setSM2SignPubKey(pubKey);
        }

    }


    @Override
    public void importWappedKeyPair(String symAlgName, byte[] wappedSymKey, byte[] encryptedKeyPair, byte[] transPubKey) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException {
        // Wrapped-key import is rejected for every input.
        throw new ImportKeyPairException();
    }

    @Override
    public void importKeyPair(byte[] privateKey, byte[] publicKey) throws ImportKeyPairException, LoginException {
        DeviceLmkj device = (DeviceLmkj) this.getDevice();
        // As in generateKeyPair, a device that is not logged in makes this a silent no-op.
        if (!device.isLogined()) {
            return;
        }

        SOF_AppLib app = null;
        try {
            app = device.GetApp();
        } catch (DeviceException e) {
            e.printStackTrace();
            throw new ImportKeyPairException();
        }
        if (this.getType().equals("RSA")) {
            // privateKey must be a PKCS#8 PrivateKeyInfo whose inner key parses as a PKCS#1 RSA
            // private key structure.
            PrivateKeyInfo pki = PrivateKeyInfo.getInstance(privateKey);
            RSAPrivateKeyStructure pk = RSAPrivateKeyStructure.getInstance(pki.getPrivateKey());
            {
                int MAX_RSA_MODULUS_LEN = 256;
                int MAX_RSA_EXPONENT_LEN = 4;

                int AlgID = 65536;
                // BitLen follows the key's modulus; a 1024-bit modulus lands right-aligned at bytes
                // 136 to 263.
                int BitLen = pk.getModulus().bitLength();
                // BigInteger.toByteArray is big-endian and signed, so a value with its top bit set
                // gains a leading zero byte; the copies below take only the last BitLen/8 or
                // BitLen/16 bytes, which drops it. A 2048-bit modulus gives 257 bytes and copying
                // starts at index 1.
                byte[] modulus = pk.getModulus().toByteArray();
                byte[] publicExponent = pk.getPublicExponent().toByteArray();
                byte[] privateExponent = pk.getPrivateExponent().toByteArray();
                byte[] prime1 = pk.getPrime1().toByteArray();
                byte[] prime2 = pk.getPrime2().toByteArray();
                byte[] exponent1 = pk.getExponent1().toByteArray();
                byte[] exponent2 = pk.getExponent2().toByteArray();
                byte[] coefficient = pk.getCoefficient().toByteArray();


                // Blob layout: AlgID, BitLen, then each key component right-aligned in its fixed-size field
                byte[] privateKeyBlob = new byte[8 + MAX_RSA_MODULUS_LEN + MAX_RSA_EXPONENT_LEN + MAX_RSA_MODULUS_LEN + MAX_RSA_MODULUS_LEN / 2 * 5];

                // The blob is 8 + 256 + 4 + 256 + 640 = 1164 bytes: header 0..7, modulus 8..263,
                // public exponent 264..267, private exponent 268..523, then five 128-byte fields
                // for prime1, prime2, exponent1, exponent2 and coefficient ending at 1163. Header
                // ints are little-endian via intToByte.
                System.arraycopy(intToByte(AlgID), 0, privateKeyBlob, 0, 4);
                System.arraycopy(intToByte(BitLen), 0, privateKeyBlob, 4, 4);
                System.arraycopy(modulus, modulus.length - BitLen / 8, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 - BitLen / 8, BitLen / 8);
                // A short exponent is right-aligned in its 4-byte field, so a 3-byte exponent
                // lands at 265..267; an exponent of 4 or more bytes contributes only its first 4.
                if (publicExponent.length < 4) {
                    System.arraycopy(publicExponent, 0, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 + 4 - (publicExponent.length), (publicExponent.length));
                } else {
                    System.arraycopy(publicExponent, 0, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8, MAX_RSA_EXPONENT_LEN);
                }
                // This field ends at 523, so a 2048-bit key fills 268..523 and a 1024-bit key
                // starts at 396.
                System.arraycopy(privateExponent, privateExponent.length - BitLen / 8, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 + MAX_RSA_EXPONENT_LEN + MAX_RSA_MODULUS_LEN - BitLen / 8, BitLen / 8);
                // Each CRT value takes the last BitLen/16 bytes of its source; for a 1024-bit key
                // prime1 starts at 524 + 128 - 64 = 588.
                System.arraycopy(prime1, prime1.length - BitLen / 16, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 + MAX_RSA_EXPONENT_LEN + MAX_RSA_MODULUS_LEN + MAX_RSA_MODULUS_LEN / 2 - BitLen / 16, BitLen / 16);
                System.arraycopy(prime2, prime2.length - BitLen / 16, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 + MAX_RSA_EXPONENT_LEN + MAX_RSA_MODULUS_LEN + MAX_RSA_MODULUS_LEN / 2 + MAX_RSA_MODULUS_LEN / 2 - BitLen / 16, BitLen / 16);
                System.arraycopy(exponent1, exponent1.length - BitLen / 16, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 + MAX_RSA_EXPONENT_LEN + MAX_RSA_MODULUS_LEN + MAX_RSA_MODULUS_LEN / 2 * 2 + MAX_RSA_MODULUS_LEN / 2 - BitLen / 16, BitLen / 16);
                System.arraycopy(exponent2, exponent2.length - BitLen / 16, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 + MAX_RSA_EXPONENT_LEN + MAX_RSA_MODULUS_LEN + MAX_RSA_MODULUS_LEN / 2 * 3 + MAX_RSA_MODULUS_LEN / 2 - BitLen / 16, BitLen / 16);
                System.arraycopy(coefficient, coefficient.length - BitLen / 16, privateKeyBlob, MAX_RSA_MODULUS_LEN + 8 + MAX_RSA_EXPONENT_LEN + MAX_RSA_MODULUS_LEN + MAX_RSA_MODULUS_LEN / 2 * 4 + MAX_RSA_MODULUS_LEN / 2 - BitLen / 16, BitLen / 16);

                int rtn = app.SOF_ImportExtRSAKeyPair(containerName,0,privateKeyBlob,privateKeyBlob.length);
                if (rtn != 0) {
                    SOF_DeviceLib.SOF_GetLastError();
                    throw new ImportKeyPairException();
                }
            }
        }
        else {
                 // Non-RSA keys go to the device as the caller's bytes, unchanged.
                 int rtn = app.SOF_ImportECCKeyPair(containerName, privateKey, privateKey.length);
                 if (rtn != 0) {
                    SOF_DeviceLib.SOF_GetLastError();
                    throw new ImportKeyPairException();
                 }
        }
    }

    @Override
    public byte[] getPubKey(boolean sign) throws ContainerException{

        // An RSA PublicKey, when present, wins and is returned in its getEncoded form; otherwise
        // the raw SM2 bytes are returned, and if neither exists a ContainerException with a detail
        // message is thrown.
        if (sign) {
            if (this.signPubKey != null)
                return this.signPubKey.getEncoded();
            else if (this.sm2SignPubKey == null) {
                ContainerException ex = new ContainerException();
                ex.setDetailMessage("公钥不存在");
                throw ex;
            } else return this.sm2SignPubKey;
        } else {
            if (this.cryptPubKey != null)
                return this.cryptPubKey.getEncoded();
            else if (this.sm2CryptPubKey == null) {
                ContainerException ex = new ContainerException();
                ex.setDetailMessage("公钥不存在");
                throw ex;
            } else return this.sm2CryptPubKey;
        }
    }

    /**
     * Little-endian, lowest byte first: 1024 becomes {0x00, 0x04, 0x00, 0x00}, the order the blob
     * header uses for AlgID and BitLen.
     */
    public byte[] intToByte(int n) {
        byte[] b = new byte[4];

        b[0] = (byte) (n & 0xFF);
        b[1] = (byte) ((n & 0xFF00) >> 8);
        b[2] = (byte) ((n & 0xFF0000) >> 16);
        b[3] = (byte) ((n & 0xFF000000) >> 24);
        return b;
    }
    /**
     * Combines the first four bytes little-endian, b[0] as the lowest, mirroring intToByte.
     */
    public static int byteToInt(byte[] b) {

        int i = 0  ;
        i+= b[0];
        i+= ((int)b[1]) << 8;
        i+= ((int)b[2]) << 16;
        i+= ((int)b[3]) << 24;

        return i;
    }


    /**
     * Reads 256 modulus bytes from offset 8 and a 4-byte exponent from offset 264, so the blob
     * must hold at least 268 bytes; if the KeyFactory cannot build the key it prints the trace and
     * returns null.
     */
    public static PublicKey byte2publickey(byte[] PublicKeyBlob) {

        byteToInt(PublicKeyBlob);

        byte[] temp = new byte[4];

        System.arraycopy(PublicKeyBlob, 4, temp, 0, 4);

        byteToInt(temp);

        byte[] Modulus=new byte[256];
        byte[] PublicExponent=new byte[4];

        System.arraycopy(PublicKeyBlob, 8, Modulus, 0, 256);
        System.arraycopy(PublicKeyBlob, 264, PublicExponent, 0, 4);

        // The modulus bytes are read as unsigned, so a set top bit keeps it positive. A
        // right-aligned 1024-bit modulus leaves 128 zero bytes in front.
        BigInteger m = new BigInteger(1, Modulus);
        // The exponent is read big-endian and signed; a right-aligned 3-byte value has a zero
        // first byte and so stays positive.
        BigInteger e = new BigInteger(PublicExponent);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(m, e);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(spec);
            return  publicKey;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Takes a 64-byte x at offset 4 and a 64-byte y at offset 68, so at least 132 bytes are
     * needed; the point and domain use the SM2 named-curve parameters and the key comes from the
     * Bouncy Castle "EC" factory, with any failure printed and turned into null.
     */
    public static PublicKey byte2publickeyForECC(byte[] PublicKeyBlob) {

        byteToInt(PublicKeyBlob);

        byte[] x=new byte[64];
        byte[] y=new byte[64];

        System.arraycopy(PublicKeyBlob, 4, x, 0, 64);
        System.arraycopy(PublicKeyBlob, 68, y, 0, 64);

        BigInteger xCoordinate = new BigInteger(x);
        BigInteger yCoordinate = new BigInteger(y);
        X9ECParameters xparam = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);

        ECPoint Q = new ECPoint.Fp(
                xparam.getCurve(),
                xparam.getCurve().fromBigInteger(xCoordinate),
                xparam.getCurve().fromBigInteger(yCoordinate));

        ECParameterSpec spec = new ECParameterSpec(xparam.getCurve(),xparam.getG(),xparam.getN());
        ECPublicKeySpec pubKey = new ECPublicKeySpec(Q, spec);
        String BC = BouncyCastleProvider.PROVIDER_NAME;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", BC);
            PublicKey publicKey = keyFactory.generatePublic(pubKey);
            return  publicKey;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e1) {
            e1.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return null;
    }

}
