/*
 * A file-backed key container that holds a sign and a crypt key pair, their certificates and
 * KeyStore aliases, and does RSA or SM2 signing, asymmetric encryption and decryption, and key
 * import against the device's KeyStore. The type given at construction ("RSA" by default, anything
 * else taking the SM2 paths in most methods) chooses the algorithm branch. Private keys are loaded
 * lazily from the DeviceFile KeyStore by alias and cached. RSA key generation and RSA import first
 * store the key under a fixed alias ("signPriKey" or "cryptPriKey") with a self-signed placeholder
 * certificate, and setCert later moves it to an entry named by the real certificate's serial
 * number. Each write to the KeyStore is followed by storeKeyStore, which rewrites the whole store
 * to the device path.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NotFindObjectException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;
import com.tellafen.ext.crypto.sm4.SM4Engine;
import com.tellafen.ext.signature.sm2.SM2DefaultSigner;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;

import org2.bouncycastle.asn1.ASN1Encodable;
import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.DigestInfo;
import org2.bouncycastle.asn1.x509.GeneralName;
import org2.bouncycastle.asn1.x509.GeneralNames;
import org2.bouncycastle.asn1.x509.KeyPurposeId;
import org2.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.crypto.AsymmetricBlockCipher;
import org2.bouncycastle.crypto.BlockCipher;
import org2.bouncycastle.crypto.InvalidCipherTextException;
import org2.bouncycastle.crypto.encodings.PKCS1Encoding;
import org2.bouncycastle.crypto.engines.RSABlindedEngine;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.KeyParameter;
import org2.bouncycastle.crypto.params.RSAKeyParameters;
import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPrivateKey;
import org2.bouncycastle.jce.spec.ECPrivateKeySpec;
import org2.bouncycastle.jce.spec.ECPublicKeySpec;
import org2.bouncycastle.util.encoders.Base64;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

public class ContainerFile extends ContainerBase {
    /**
     * Provider name used for the RSA and EC key generators and key factories; SM2 Cipher lookups
     * name the "BC2" provider instead.
     */
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    static {
        // Registered once, at class load and before any getInstance call here, so lookups that
        // name BC find the provider without depending on other setup.
        Security.addProvider(new BouncyCastleProvider());
        com.tellafen.ext.SMServices.install();
    }

    /**
     * Alias of the sign private key in the device KeyStore; null until generateKeyPair (RSA) or
     * the setter supplies it, and getSignEntry loads nothing while it is null.
     */
    private String signAlias;
    private String cryptAlias;
    /**
     * Cached KeyStore entries; filled lazily by the getters or replaced directly by setCert.
     */
    private KeyStore.PrivateKeyEntry signEntry;
    private KeyStore.PrivateKeyEntry cryptEntry;
    private X509Certificate signCert;
    private X509Certificate cryptCert;
    /**
     * In-memory key pairs from generateKeyPair and importKeyPair; getPubKey reads only these, and
     * setCert prefers them over the stored entries.
     */
    private KeyPair signKeyPair;
    private KeyPair cryptKeyPair;
    /**
     * Last self-signed certificate built by makeCert, overwritten on every generation or RSA
     * import.
     */
    private X509Certificate rootCert;
    private String type;

    public String getSignAlias() {
        return signAlias;
    }

    public void setSignAlias(String signAlias) {
        this.signAlias = signAlias;
    }

    public String getCryptAlias() {
        return cryptAlias;
    }

    public void setCryptAlias(String cryptAlias) {
        this.cryptAlias = cryptAlias;
    }

    public X509Certificate getSignCert() {
        return signCert;
    }

    public void setSignCert(X509Certificate signCert) {
        this.signCert = signCert;
    }

    public X509Certificate getCryptCert() {
        return cryptCert;
    }

    public void setCryptCert(X509Certificate cryptCert) {
        this.cryptCert = cryptCert;
    }

    /**
     * The sign certificate wins when both are present; an empty string is returned when neither is
     * set.
     */
    public String getContainerSubjectName() {
        if (signCert != null) {
            return signCert.getSubjectDN().toString();
        } else if (cryptCert != null) {
            return cryptCert.getSubjectDN().toString();
        }
        return "";
    }
    public boolean hasCert(boolean isForSign) {
        if (isForSign) {
            return signCert != null;
        } else {
            return cryptCert != null;
        }
    }


    @Override
    public String getType() {
        return type;
    }

    @Override
    public Cert getCert(boolean isForSign) throws NoCertExistException {
        if (isForSign) {
            if (signCert == null) {
                throw new NoCertExistException();
            }
            return new CertImp(this,signCert);
        } else {
            if (cryptCert == null) {
                throw new NoCertExistException();
            }
            return new CertImp(this, cryptCert);
        }
    }

    /**
     * Loads the entry at most once per successful attempt: a failure is only logged and leaves the
     * field null, so the next call tries again, and callers must handle a null result.
     */
    public KeyStore.PrivateKeyEntry getSignEntry() {
        if (signEntry == null && signAlias != null) {
            DeviceFile deviceFile =(DeviceFile) getDevice();
            try {
                // The entry password is the device's current user password, so the device must
                // have one set before this load succeeds.
                signEntry = (KeyStore.PrivateKeyEntry) deviceFile.getKeyStore().getEntry(signAlias, new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
            } catch (Exception e) {
                LogUtil.error("ContainerFile", "Load sign key entry failed:" + e);
            }
        }
        return signEntry;
    }

    public KeyStore.PrivateKeyEntry getCryptEntry() {
        if (cryptEntry == null && cryptAlias != null) {
            DeviceFile deviceFile =(DeviceFile) getDevice();
            try {
                cryptEntry = (KeyStore.PrivateKeyEntry) deviceFile.getKeyStore().getEntry(cryptAlias, new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
            } catch (Exception e) {
                LogUtil.error("ContainerFile", "Load crypt key entry failed:" + e);
            }
        }
        return cryptEntry;
    }

    private static void storeKeyStore(DeviceFile deviceFile) throws Exception {
        // Overwrites the key store file at the device path; the stream is closed in the finally
        // block even when store throws.
        FileOutputStream out = new FileOutputStream(new File(deviceFile.getPath()));
        try {
            deviceFile.getKeyStore().store(out, "123456".toCharArray());
        } finally {
            out.close();
        }
    }

    public ContainerFile(Device device) {
        super(device);
        // Defaults to RSA, so every RSA branch below applies to containers built this way.
        this.type = "RSA";
    }

    /**
     * @param type    容器类型,RSA、SM2
     */
    public ContainerFile(Device device, String type) {
        super(device);
        this.type = type;
    }

    @Override
    public String[] supportSignAlgs() {
        // Exactly one algorithm is offered per container type.
        if (type.equals("RSA")) {
            return new String[]{"SHA1WithRSA"};
        } else {
            return new String[]{"SM3WithSM2"};
        }
    }

    @Override
    public Signer createSigner(String algID) throws SignException, LoginException, ConnectionException {
        login();
        KeyStore.PrivateKeyEntry prikeyEntry = getSignEntry();
        if (prikeyEntry == null) {
            throw new SignException(new NotFindObjectException("签名密钥"));
        }
        try {
            // No provider is named, so algID is resolved against every registered provider in
            // order.
            Signature sign = Signature.getInstance(algID);
            sign.initSign(prikeyEntry.getPrivateKey());
            return new SignerFile(sign);
        } catch (NoSuchAlgorithmException e) {
            throw new SignException(e);
        } catch (InvalidKeyException e) {
            throw new SignException(e);
        }
    }

    @Override
    public byte[] signHash(byte[] digest) throws SignException, ConnectionException, LoginException {
        try {
            if ("RSA".equals(this.type)) {
                login();
                KeyStore.PrivateKeyEntry prikeyEntry = getSignEntry();
                if (prikeyEntry != null) {
                    // PKCS1Encoding in encryption mode with a private key applies the type-1
                    // padding, so this is a raw RSA signature over the padded block.
                    AsymmetricBlockCipher rsaEngine = new PKCS1Encoding(new RSABlindedEngine());
                    RSAPrivateKey rsaKey = (RSAPrivateKey) prikeyEntry.getPrivateKey();
                    // Only the modulus and private exponent are passed, so the engine uses the
                    // plain exponentiation rather than CRT values; the cast requires the stored
                    // key to be an RSAPrivateKey.
                    RSAKeyParameters prikey = new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent());
                    rsaEngine.init(true, prikey);
                    // The DigestInfo always names SHA-1 with NULL parameters, so the digest must
                    // be a 20-byte SHA-1 hash to match what a SHA1withRSA verifier expects.
                    AlgorithmIdentifier algId = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1,DERNull.INSTANCE);
                    DigestInfo digestInfo = new DigestInfo(algId,digest);
                    byte[] input = digestInfo.getDEREncoded();
                    return rsaEngine.processBlock(input, 0, input.length);
                }
            } else {
                login();
                KeyStore.PrivateKeyEntry prikeyEntry = getSignEntry();
                if (prikeyEntry != null) {
                    SM2DefaultSigner sm2DefaultSigner = new SM2DefaultSigner();
                    JCEECPrivateKey key = (JCEECPrivateKey) prikeyEntry.getPrivateKey();
                    // The SM2 domain parameters are rebuilt from the named curve, and only the
                    // private scalar D is taken from the stored key.
                    X9ECParameters xparam = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
                    ECDomainParameters ecDomain = new ECDomainParameters(xparam.getCurve(),
                            xparam.getG(), xparam.getN());
                    ECPrivateKeyParameters prikey = new ECPrivateKeyParameters(key.getD(), ecDomain);
                    sm2DefaultSigner.init(true, prikey);
                    // The digest is signed as given, with no hashing inside this call; rs[0] and
                    // rs[1] are r and s.
                    BigInteger[] rs =  sm2DefaultSigner.generateSignature(digest);
                    // The signature is returned as a DER SEQUENCE of the two INTEGERs r and s.
                    return new DERSequence(new ASN1Encodable[]{
                            new DERInteger(rs[0]),
                            new DERInteger(rs[1])}).getDEREncoded();
                }
            }
            // Reached when no sign entry could be loaded in either branch, and thrown without a
            // cause.
            throw new SignException();
        } catch (InvalidCipherTextException e) {
            throw new SignException(e);
        }
    }
    @Override
    public AsymCrypter createAsymCrypter(boolean forEncryption) throws AsymCryptException, LoginException, ConnectionException {
        // Encryption uses the public key from cryptCert and needs no login; decryption needs the
        // stored private key, so it logs in first.
        if (!forEncryption) {  // 解密时自动登录。
            login();
        }
        try {
            Cipher cipher;
            if (type.equals("RSA")) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            }else{
                cipher = Cipher.getInstance("SM2", "BC2");
            }
            if (forEncryption) {
                // The public key comes from cryptCert, so setCert or setCryptCert must have
                // supplied it before encrypting.
                cipher.init(Cipher.ENCRYPT_MODE, cryptCert.getPublicKey());
            } else {
                cipher.init(Cipher.DECRYPT_MODE, getCryptEntry().getPrivateKey());
            }
            return new AsymCrypterFile(cipher);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    @Override
    public void setCert(boolean isSign,Cert cert) throws ImportCertException, LoginException {
        try {
            if (!getDevice().isLogined()) {
                login();
            }
            DeviceFile deviceFile = (DeviceFile) getDevice();
            X509Certificate[] certificates = new X509Certificate[]{cert.getX509Certificate()};

            if (isSign) {
                if (deviceFile.getKeyStore().containsAlias("signPriKey")){
                    // The key is read before the temporary entry is deleted, since getSignEntry
                    // may still need that entry when no in-memory key pair exists.
                    PrivateKey signPriKey = signKeyPair != null ? signKeyPair.getPrivate() : getSignEntry().getPrivateKey();
                    deviceFile.getKeyStore().deleteEntry("signPriKey");
                    signEntry = new KeyStore.PrivateKeyEntry(signPriKey, certificates);
                    // The new entry's alias is the certificate serial number in decimal, so
                    // importing a certificate with the same serial overwrites that entry.
                    deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), signEntry, new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
                }else {
                    // Without the temporary alias, the key still comes from the in-memory pair or,
                    // failing that, from the entry loaded through signAlias.
                    signEntry = new KeyStore.PrivateKeyEntry(signKeyPair !=null ? signKeyPair .getPrivate() : getSignEntry().getPrivateKey(), certificates);
                    deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), signEntry, new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
                }
            } else {
                if (deviceFile.getKeyStore().containsAlias("cryptPriKey")){
                    PrivateKey cryptPriKey = cryptKeyPair != null ? cryptKeyPair.getPrivate() : getCryptEntry().getPrivateKey();
                    deviceFile.getKeyStore().deleteEntry("cryptPriKey");
                    cryptEntry = new KeyStore.PrivateKeyEntry(cryptPriKey, certificates);
                    deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), cryptEntry, new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
                }else {
                    cryptEntry = new KeyStore.PrivateKeyEntry(cryptKeyPair != null ? cryptKeyPair.getPrivate() : getCryptEntry().getPrivateKey(), certificates);
                    deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), cryptEntry, new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
                }
            }
            // Persisting comes before rewriting the SO configuration, so a failure here leaves
            // that configuration untouched.
            storeKeyStore(deviceFile);
            // The SO password is read back from the current configuration and written again with
            // the current user password.
            deviceFile.writeSoConfig(deviceFile.readSoConfig().getString("soPassword"), deviceFile.getPassword(), true ,6);
        } catch (LoginException e) {
            e.printStackTrace();
            throw new LoginException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ImportCertException(e);
        }
    }
    /**
     * Builds a self-signed certificate whose issuer and subject are the same fixed name, signed
     * with the pair's own private key, and stores it in rootCert as a side effect.
     */
    private X509Certificate makeCert( KeyPair pair) throws Exception {
        try {
            Vector ord = new Vector();
            Vector values = new Vector();
            ord.addElement(X509Principal.CN);
            ord.addElement(X509Principal.C);
            ord.addElement(X509Principal.O);
            ord.addElement(X509Principal.L);
            ord.addElement(X509Principal.ST);
            values.addElement("root");
            values.addElement("CN");
            values.addElement("exampleorg");
            values.addElement("examplecity");
            values.addElement("exampleprovince");
            X509V3CertificateGenerator rootCertGen = new X509V3CertificateGenerator();
            rootCertGen.setSerialNumber(BigInteger.valueOf(1));
            rootCertGen.setIssuerDN(new X509Principal(ord, values));
            // The validity window is 50 seconds either side of creation: made at time T it is
            // valid from T-50s to T+50s, so it serves only as a short-lived placeholder.
            rootCertGen.setNotBefore(new Date(System.currentTimeMillis() - 50000));
            rootCertGen.setNotAfter(new Date(System.currentTimeMillis() + 50000));
            rootCertGen.setSubjectDN(new X509Principal(ord, values));

            rootCertGen.setPublicKey(pair.getPublic());
            // The signature algorithm follows the container type, so the key pair must match it.
            rootCertGen.setSignatureAlgorithm(type.equals("RSA") ? "SHA1WithRSAEncryption" : "SM3WithSM2");

            // 增加扩展项: keyUsage, extendedKeyUsage, subjectAltName
            rootCertGen.addExtension("2.5.29.15", true, new X509KeyUsage(198));
            // All three extensions are marked critical.
            rootCertGen.addExtension("2.5.29.37", true, new DERSequence(KeyPurposeId.anyExtendedKeyUsage));
            rootCertGen.addExtension("2.5.29.17", true, new GeneralNames(new GeneralName(GeneralName.rfc822Name, "root@test.test")));
            rootCert = rootCertGen.generate(pair.getPrivate() ); // 采用私钥签证并创建自签名证书
            rootCert.checkValidity(new Date()); // 自签名证书验证有效期
            rootCert.verify(pair.getPublic()); // 自签名证书验证签名

            return rootCert;
        } catch (Exception ex) { // 生成根证书出错
            // The error is logged and rethrown unchanged, so callers see the original exception.
            LogUtil.error("RSACertSigner", "Generate CA cert failed:" + ex.getMessage());
            throw ex;
        }
    }
    @Override
    public void generateKeyPair(int bits) throws GenKeyPairException, LoginException {
        try {
            if (!getDevice().isLogined()) {
                login();
            }
            DeviceFile deviceFile = (DeviceFile) getDevice();
            if (type.equalsIgnoreCase("RSA")) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BC);
                kpg.initialize(bits);
                signKeyPair = kpg.generateKeyPair();
                rootCert = makeCert(signKeyPair);
                // KeyStore.setKeyEntry requires a certificate chain for a private key, so the
                // self-signed certificate stands in until setCert supplies the real one.
                X509Certificate[] certChain = new X509Certificate[]{rootCert};
                deviceFile.getKeyStore().setKeyEntry("signPriKey", signKeyPair.getPrivate(), deviceFile.getPassword().toCharArray(), certChain);
                storeKeyStore(deviceFile);
                // The alias is set only after the store has been persisted, so a failed write
                // leaves signAlias unchanged.
                signAlias = "signPriKey";
            } else {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
                kpg.initialize(SM2KeyPairGenerator.GetParameterSpec());
                // The SM2 pair is kept in memory only, with no KeyStore entry, so it is usable
                // through getPubKey, setCert and decryptWappedSymKey only within this object's
                // lifetime.
                signKeyPair = kpg.generateKeyPair();
            }
        } catch (LoginException e) {
            e.printStackTrace();
            throw new LoginException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GenKeyPairException(e);
        }
    }

    /**
     * Rebuilds the DER form that the SM2 cipher expects from a fixed-layout buffer, then decrypts
     * it with the in-memory sign private key, so generateKeyPair must have run on this object
     * first.
     */
    private byte[] decryptWappedSymKey(byte[] wappedSymKey) throws AsymCryptException{
        try {
            byte[] XCoordinate = new byte[64];
            byte[] YCoordinate = new byte[64];
            byte[] HASH = new byte[32];
            byte[] CipherText = new byte[16];
            // The layout is X at bytes 0 to 63, Y at 64 to 127, the hash at 128 to 159 and a
            // 16-byte ciphertext at 164 to 179, so the input must be at least 180 bytes.
            System.arraycopy(wappedSymKey, 0, XCoordinate, 0, 64);
            System.arraycopy(wappedSymKey, 64, YCoordinate, 0, 64);
            System.arraycopy(wappedSymKey, 128, HASH, 0, 32);
            System.arraycopy(wappedSymKey, 164, CipherText, 0, 16);
            ASN1EncodableVector v = new ASN1EncodableVector();
            // DERInteger reads the bytes as a signed big-endian number; coordinates shorter than
            // 64 bytes and left-padded with zeros therefore stay positive.
            v.add(new DERInteger(XCoordinate));
            v.add(new DERInteger(YCoordinate));
            v.add(new DEROctetString(HASH));
            v.add(new DEROctetString(CipherText));
            DERSequence result = new DERSequence(v);
            byte[] asn1WappedSymKey = result.getDEREncoded();

            Cipher cipher = Cipher.getInstance("SM2", "BC2");
            cipher.init(Cipher.DECRYPT_MODE, signKeyPair.getPrivate());
            AsymCrypter crypter = new AsymCrypterFile(cipher);
            return crypter.crypt(asn1WappedSymKey);
        } catch (Exception e) {
           throw new AsymCryptException();
        }
    }
    @Override
    public void importWappedKeyPair(String symAlgID, byte[] wappedSymKey, byte[] encryptedPriKey, byte[] cryptPubKey) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, ConnectionException {
        if (!getDevice().isLogined()) {
            login();
        }
        // The symmetric key is unwrapped before the try block, so its AsymCryptException
        // propagates unchanged rather than becoming ImportKeyPairException.
        byte[] symKey = decryptWappedSymKey(wappedSymKey);
        try {
            // Builds the 68-byte private key blob that importKeyPair's SM2 branch reads: a 4-byte
            // header followed by a 64-byte field whose scalar sits right-aligned in its last 32
            // bytes.
            byte priKey[] = new byte[68];
            priKey[0] = 0;
            priKey[1] = 1;
            priKey[2] = 0;
            priKey[3] = 0;

            BlockCipher engine = new SM4Engine();
            // false puts the SM4 engine in decryption mode; each processBlock call handles one
            // independent 16-byte block.
            engine.init(false, new KeyParameter(symKey));
            // The block at encryptedPriKey[32..47] goes to priKey[36..51] and the block at
            // [48..63] to priKey[52..67]; bytes 4 to 35 stay zero, which keeps the scalar positive
            // when it is parsed.
            engine.processBlock(encryptedPriKey, 32, priKey, 36);
            engine.processBlock(encryptedPriKey, 48, priKey,52);
            new String(Base64.encode(symKey));
            importKeyPair(priKey, cryptPubKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ImportKeyPairException(e);
        }
    }
    @Override
    public void importKeyPair(byte[] prikey, byte[] pubkey) throws ImportKeyPairException, LoginException {
        String type = getType();
         DeviceFile deviceFile = (DeviceFile) getDevice();
        try{
            if (type.equals("RSA")) {
                // RSA input must be a PKCS#8 private key and an X.509 SubjectPublicKeyInfo public
                // key.
                KeyFactory keyFactory = KeyFactory.getInstance("RSA", BC);
                PKCS8EncodedKeySpec prikeySpec = new PKCS8EncodedKeySpec(prikey);
                PrivateKey priKey = keyFactory.generatePrivate(prikeySpec);
                X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubkey);
                PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
                cryptKeyPair = new KeyPair(publicKey, priKey);
                // As in generateKeyPair, a self-signed certificate provides the chain that
                // setKeyEntry requires until setCert replaces it.
                rootCert =makeCert(cryptKeyPair);
                X509Certificate[] certChain = new X509Certificate[]{rootCert};
                deviceFile.getKeyStore().setKeyEntry("cryptPriKey", priKey, deviceFile.getPassword().toCharArray(), certChain);
                storeKeyStore(deviceFile);
                cryptAlias = "cryptPriKey";
            } else {
                SM2KeyPairGenerator.GetParameterSpec();

                // SM2 public input is a 4-byte header, then X at bytes 4 to 67 and Y at 68 to 131,
                // so it must be at least 132 bytes; the private scalar is the 64 bytes at offset
                // 4.
                byte[] x = new byte[64];
                byte[] y = new byte[64];
                System.arraycopy(pubkey, 4, x, 0, 64);
                System.arraycopy(pubkey, 68, y, 0, 64);

                byte[] dd = new byte[64];
                System.arraycopy(prikey, 4, dd, 0, 64);

                KeyFactory keyFactory = KeyFactory.getInstance("EC", BC);
                // new BigInteger(byte[]) is signed, so these fields must carry a leading zero
                // byte, as the zero-padded 64-byte layout produced by importWappedKeyPair does.
                ECPrivateKeySpec prikeySpec = SM2KeyPairGenerator.CreatePrivateKeySpec(new BigInteger(dd));
                PrivateKey priKey = keyFactory.generatePrivate(prikeySpec);
                ECPublicKeySpec pubKeySpec = SM2KeyPairGenerator.CreatePublicKeySpec(new BigInteger(x), new BigInteger(y));
                PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
                // The SM2 pair is held in memory only; setCert is what later writes it to the
                // KeyStore.
                cryptKeyPair =  new KeyPair(publicKey, priKey);
            }
        }catch (Exception e){
            // Any failure is reported without its cause.
            throw new ImportKeyPairException();
        }
    }
    @Override
    public byte[] getPubKey(boolean isSign) throws ContainerException {
        if (isSign){
            if (signKeyPair == null){
                ContainerException e = new ContainerException();
                e.setDetailMessage("公钥不存在");
                throw e;
            }
            PublicKey publicKey = signKeyPair.getPublic();
            return publicKey.getEncoded();
        } else {
            if (cryptKeyPair == null){
                ContainerException e = new ContainerException();
                e.setDetailMessage("公钥不存在");
                throw e;
            }
            PublicKey publicKey = cryptKeyPair.getPublic();
            return publicKey.getEncoded();
        }
    }
}
