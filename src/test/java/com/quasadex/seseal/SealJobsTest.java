/*
 * Builds seals and seal signatures in the GM, TX and PKCS#7 forms, parses them back, and verifies
 * seals, signatures, certificates and timestamps. A local stub server provides the CA, the
 * timestamp authority and the seal service. Maker and user certificates are issued once per class
 * from that CA. `configured()` writes the trust settings the verifiers read, and most tests call
 * it before verifying. Verifiers report an integer result, where 0 is success. Several cases, such
 * as tampered bytes, a wrong digest or a forged signature, all report the same nonzero code.
 */
package com.quasadex.seseal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quasadex.seseal.gm.seal.GMSealUtil;
import com.quasadex.seseal.gm.seal.parse.GMSealParser;
import com.quasadex.seseal.gm.signature.GMSignatureUtil;
import com.quasadex.seseal.pkcs7.PKCS7SignartureUtil;
import com.quasadex.seseal.tx.seal.TXSealUtil;
import com.quasadex.seseal.tx.seal.parse.TXSealParse;
import com.quasadex.seseal.tx.signature.TXSignatureUtil;
import com.quasadex.seseal.verify.cert.CertVerifyLocal;
import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;
import com.quasadex.seseal.verify.result.ResultUtils;
import com.quasadex.seseal.verify.seal.ISealVerify;
import com.quasadex.seseal.verify.seal.SealVerifyFactory;
import com.quasadex.seseal.verify.seal.SealVerifyLocal;
import com.quasadex.seseal.verify.seal.SealVerifyServer;
import com.quasadex.seseal.verify.signature.SignatureVerifyFactory;
import com.quasadex.tsp.TSGenerator;
import com.quasadex.tsp.TSParse;
import com.quasadex.tsp.TSVerifier;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org3.bouncycastle.util.encoders.Base64;

import stubs.server.Ca;
import stubs.server.Main;
import stubs.server.Seal;

/** Seals, seal signatures, their verification and timestamps, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SealJobsTest {
    /**
     * One day in milliseconds, 86,400,000, used to build validity windows relative to now.
     */
    static final long DAY = 24L * 3600 * 1000;
    static final byte[] PICTURE = "picture bytes".getBytes(StandardCharsets.UTF_8);

    static Ca ca;
    static KeyPair makerKeys, userKeys;
    static String makerCert, userCert;
    static String tsaUrl, sealServer;

    @BeforeClass
    public static void certificates() throws Exception {
        // The port the stub server returns is used to build both the timestamp and seal-service
        // URLs, so all network traffic in the class goes to this one local server.
        int port = Main.start(0);
        tsaUrl = "http://127.0.0.1:" + port + "/tsa";
        sealServer = "http://127.0.0.1:" + port + "/WYSealService";
        ca = Main.ca();
        // Both certificates are issued by the same stub CA, whose certificate `configured()` lists
        // as the only chain entry, so both verify locally.
        makerKeys = ca.rsaKeyPair();
        userKeys = ca.rsaKeyPair();
        makerCert = b64(issue(makerKeys, "CN=制章单位,OU=印章管理,O=示例市公安局,C=CN"));
        userCert = b64(issue(userKeys, "CN=张三,OU=测试部,O=示例公司,C=CN"));
    }

    @AfterClass
    public static void stop() {
        Main.stop();
    }

    static X509Certificate issue(KeyPair keys, String subject) throws Exception {
        return ca.issue(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), new X500Name(subject), Ca.SIGN_USAGE);
    }

    static String b64(X509Certificate cert) throws Exception {
        return Base64.toBase64String(cert.getEncoded());
    }

    /** The caller's signer: its private key, SHA1WithRSA. */
    static IDoSign signer(final PrivateKey key) {
        return new IDoSign() {
            public byte[] sign(byte[] data) throws Exception {
                java.security.Signature s = java.security.Signature.getInstance("SHA1withRSA");
                s.initSign(key);
                s.update(data);
                return s.sign();
            }

            public String getSignAlgorithm() {
                return "SHA1WithRSA";
            }
        };
    }

    /** The verifiers' chain settings: the stand-in CA, as sealConfig.property holds them. */
    static Context configured(String... more) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Properties p = new Properties();
        for (int i = 0; i < more.length; i += 2) {
            p.setProperty(more[i], more[i + 1]);
        }
        p.setProperty("cert.localverify.chaincount", "1");
        p.setProperty("cert.localverify.chaincount.1", b64(ca.caCert(false)));
        p.setProperty("seal.server.url", sealServer);
        p.setProperty("seal.verifier.timeout", "10000");
        try (OutputStream out = ctx.openFileOutput("sealConfig.property", Context.MODE_PRIVATE)) {
            p.store(out, null);
        }
        Config.mContext = ctx;
        return ctx;
    }

    /**
     * One seal description feeds both seal encoders. The user certificate is bound through its CN,
     * and the maker certificate is the one checked against the configured chain.
     */
    static SealInfo sealInfo(Date begin, Date end) {
        SealInfo info = new SealInfo();
        info.setVersion(1);
        info.setSealSerialNumber("1001");
        info.setAlgorithmIdentifier("SHA1WithRSA");
        info.setSealVersion(2);
        info.setSealType(1);
        info.setSealIdentifier("seal-1001");
        info.setSealName("合同专用章");
        info.setSealHolder("张三");
        info.setSealHolderPhone("13800000000");
        info.setSealHolderId("130100199001011234");
        info.setCertBindingType(1);
        info.setCertBindingName("CN");
        info.setCert(userCert);
        info.setSealMakerCert(makerCert);
        info.setIssuerTime(begin);
        info.setBeginDate(begin);
        info.setEndDate(end);
        info.setPictureType("png");
        info.setPicture(Base64.toBase64String(PICTURE));
        info.setWidth(40);
        info.setHeight(42);
        return info;
    }

    static SealInfo sealInfo() {
        long now = System.currentTimeMillis();
        // The window runs from one day back to thirty days ahead, so the current time always falls
        // inside it.
        return sealInfo(new Date(now - DAY), new Date(now + 30 * DAY));
    }

    static Signature signature(String seal, byte[] digest) {
        Signature s = new Signature();
        s.setVersion(1);
        s.setSealBase64(seal);
        s.setCert(userCert);
        s.setDataHash(digest);
        s.setDigest(digest);
        s.setDigestAlgorithm("SHA1");
        // Dropping milliseconds (for example 1234567 becomes 1234000) keeps the exact time
        // comparison after parsing independent of whether an encoding keeps sub-second precision.
        s.setTimeInfo(new Date(System.currentTimeMillis() / 1000 * 1000));
        s.setAppName("AndroidPDF");
        s.setAppVersion("1.0");
        s.setDocName("合同.pdf");
        s.setHostIp("10.0.0.2");
        s.setHostMac("02:00:00:00:00:02");
        s.setComputerName("pad-2");
        s.setSoftVersionType(1);
        s.setSoftVersion("1.0");
        return s;
    }

    static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA1").digest(data);
    }

    @Test
    public void makesAndParsesGmAndTxSeals() throws Exception {
        SealInfo info = sealInfo();
        String gm = new GMSealUtil().SESealToBase64(info, signer(makerKeys.getPrivate()));
        String tx = new TXSealUtil().SESealToBase64(info, signer(makerKeys.getPrivate()));

        // The factory picks the parser from the encoded seal itself, with no hint of which encoder
        // produced it.
        assertTrue(SESealParseFactory.getInstance(gm) instanceof GMSealParser);
        assertTrue(SESealParseFactory.getInstance(tx) instanceof TXSealParse);
        for (SealInfo parsed : Arrays.asList(new GMSealUtil().parseSeal(gm), new TXSealUtil().parseSeal(tx))) {
            assertEquals("1001", parsed.getSealSerialNumber());
            assertEquals("seal-1001", parsed.getSealIdentifier());
            assertEquals("合同专用章", parsed.getSealName());
            assertEquals(2, parsed.getSealVersion());
            assertEquals(1, parsed.getSealType());
            assertEquals("SHA1WithRSA", parsed.getAlgorithmIdentifier());
            assertEquals("张三", parsed.getSealHolder());
            assertEquals("13800000000", parsed.getSealHolderPhone());
            assertEquals("CN", parsed.getCertBindingName());
            // The binding value is not set in `sealInfo`; it is read from the CN of the user
            // certificate because the binding name is "CN".
            assertEquals("张三", parsed.getCertBindingValue());
            assertArrayEquals(PICTURE, parsed.getPictureData());
            assertEquals(42, parsed.getHeight());
            // End dates are compared in whole seconds, so only the part an encoding must keep is
            // checked.
            assertEquals(info.getEndDate().getTime() / 1000, parsed.getEndDate().getTime() / 1000);
            assertEquals("制章单位", parsed.getSealIssuerCertInfoDN().getCN());
        }
        // the TX seal names its maker's certificate by serial number; the GM seal carries it
        assertEquals(new com.tellafen.pki.CertParse(new com.tellafen.pki.Cert(makerCert), "BC3").getSerialNumberDecString(),
                new TXSealUtil().parseSeal(tx).getSealIssuerCertInfoSN());
        assertEquals(makerCert, new GMSealUtil().parseSeal(gm).getSealMakerCert());
    }

    @Test
    public void makesAndParsesGmTxAndPkcs7Signatures() throws Exception {
        byte[] digest = sha1("document".getBytes(StandardCharsets.UTF_8));
        String gmSeal = new GMSealUtil().SESealToBase64(sealInfo(), signer(makerKeys.getPrivate()));
        String txSeal = new TXSealUtil().SESealToBase64(sealInfo(), signer(makerKeys.getPrivate()));

        Signature gm = signature(gmSeal, digest);
        Signature tx = signature(txSeal, digest);
        com.tellafen.pki.CertParse user = new com.tellafen.pki.CertParse(new com.tellafen.pki.Cert(userCert), "BC3");
        tx.setSignCertDN(new DN(user.getSubject()));
        tx.setSignCertSN(user.getSerialNumberDecString());
        tx.setSignCertNotAfter(user.getNotAfter());
        tx.setCertificates(Collections.singletonList(userCert)); // the TX form carries the signer's certificate only in this set
        // The PKCS#7 signature carries the TX seal, which is why the expected seals array lists
        // `txSeal` twice.
        Signature p7 = signature(txSeal, digest);

        String[] made = {
                new GMSignatureUtil().SESignatureToBase64(gm, signer(userKeys.getPrivate())),
                new TXSignatureUtil().SESignatureToBase64(tx, signer(userKeys.getPrivate())),
                new PKCS7SignartureUtil().SESignatureToBase64(p7, signer(userKeys.getPrivate())) };
        Signature[] parsed = {
                new GMSignatureUtil().parseSignature(made[0]),
                new TXSignatureUtil().parseSignature(made[1]),
                new PKCS7SignartureUtil().parseSignature(made[2]) };
        String[] seals = { gmSeal, txSeal, txSeal };
        for (int i = 0; i < 3; i++) {
            assertNotNull("signature " + i, parsed[i]);
            assertArrayEquals(digest, parsed[i].getDigest());
            assertEquals(seals[i], parsed[i].getSealBase64());
            assertEquals("AndroidPDF", parsed[i].getAppName());
            assertEquals("合同.pdf", parsed[i].getDocName());
            assertEquals(gm.getTimeInfo(), parsed[i].getTimeInfo());
            assertNotNull(SESignatureParseFactory.getInstance(made[i], 100));
        }
        assertEquals(userCert, parsed[0].getCert());
        assertEquals(userCert, parsed[1].getCert());
        // The same TX signature verifies against its own digest but fails against any other
        // digest, here the hash of the picture bytes.
        assertEquals(0, SignatureVerifyFactory.getInstance(1, configured(), null).verify(Base64.decode(made[1]), digest).getResult());
        assertEquals(-2146500517, SignatureVerifyFactory.getInstance(1, configured(), null).verify(Base64.decode(made[1]), sha1(PICTURE)).getResult());
        assertEquals("SHA1", parsed[2].getDigestAlgorithm());
    }

    @Test
    public void verifiesSealsOffline() throws Exception {
        configured();
        Date now = new Date();
        String gm = new GMSealUtil().SESealToBase64(sealInfo(), signer(makerKeys.getPrivate()));
        assertEquals(0, new SealVerifyLocal().verify(gm, now).getResult());

        byte[] tampered = Base64.decode(gm);
        // The seal name is located in the encoded bytes. Each of these characters takes three
        // UTF-8 bytes, so `at + 3` is the first byte of the second character, and flipping its low
        // bit leaves the structure parseable but breaks the maker's signature.
        int at = indexOf(tampered, "合同专用章".getBytes(StandardCharsets.UTF_8));
        tampered[at + 3] ^= 1;
        assertEquals(-2146500517, new SealVerifyLocal().verify(Base64.toBase64String(tampered), now).getResult());

        // a maker certificate from outside the configured chain
        KeyPair other = ca.rsaKeyPair();
        SealInfo foreign = sealInfo();
        foreign.setSealMakerCert(Base64.toBase64String(selfSigned(other)));
        // Mask 1 | 2 | 8 = 11 asks for three checks. Only the second fails, with the same code
        // that `CertVerifyLocal` gives a self-signed certificate below.
        List<ResultDetail> details = new SealVerifyLocal().verifyDetail(
                new GMSealUtil().SESealToBase64(foreign, signer(other.getPrivate())), now, 1 | 2 | 8, true);
        assertEquals(3, details.size());
        assertEquals(0, details.get(0).getResult());
        assertEquals(-2146697212, details.get(1).getResult());
        assertEquals(0, details.get(2).getResult());

        long t = now.getTime();
        // The seal expired one day ago. Checking it at a time two days back, which falls inside
        // its window, returns 0, so the date argument alone decides validity.
        String expired = new TXSealUtil().SESealToBase64(sealInfo(new Date(t - 30 * DAY), new Date(t - DAY)), signer(makerKeys.getPrivate()));
        assertEquals(-2146500516, new SealVerifyLocal().verify(expired, now).getResult());
        assertEquals(0, new SealVerifyLocal().verify(expired, new Date(t - 2 * DAY)).getResult());
    }

    @Test
    public void verifiesSealsOnServer() throws Exception {
        configured();
        // Without `seal.edition` the factory builds the local verifier, and with edition 2 it
        // builds the server verifier.
        assertTrue(SealVerifyFactory.getInstance() instanceof SealVerifyLocal);
        configured("seal.edition", "2");
        long now = System.currentTimeMillis();
        // The server makes this seal with a window of now plus or minus one day, so a check two
        // days ahead fails with the same code as the locally expired seal.
        String seal = Main.seal().makeSeal(issue(userKeys, "CN=张三,OU=测试部,O=示例公司,C=CN"), "合同专用章", "示例公司", "张三", 1,
                now - DAY, now + DAY, Seal.picture(), 0);
        ISealVerify verifier = SealVerifyFactory.getInstance();
        assertTrue(verifier instanceof SealVerifyServer);
        assertEquals(0, verifier.verify(seal, new Date()).getResult());
        assertEquals(-2146500516, verifier.verify(seal, new Date(now + 2 * DAY)).getResult());

        byte[] tampered = Base64.decode(seal);
        int at = indexOf(tampered, "合同专用章".getBytes(StandardCharsets.UTF_8));
        tampered[at + 3] ^= 1;
        assertEquals(-2146500517, verifier.verify(Base64.toBase64String(tampered), new Date()).getResult());

        // Status 3 is recorded on the server for this serial number. Of the four checks requested
        // by mask 15, only item type 4 then fails.
        Main.seal().setStatus(new TXSealUtil().parseSeal(seal).getSealSerialNumber(), 3);
        List<ResultDetail> details = verifier.verifyDetail(seal, new Date(), 1 | 2 | 4 | 8, true);
        assertEquals(4, details.size());
        for (ResultDetail d : details) {
            assertEquals("item " + d.getType(), d.getType() == 4 ? -2146500518 : 0, d.getResult());
        }
    }

    /**
     * Issuer and subject are the same name, serial number 10, valid one day either side of now,
     * signed by its own key, so no configured chain contains it.
     */
    static byte[] selfSigned(KeyPair keys) throws Exception {
        org.bouncycastle.asn1.x500.X500Name name = new X500Name("CN=别的制章单位,OU=印章管理,O=别处,C=CN");
        return new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.TEN, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + DAY), name, keys.getPublic())
                .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    }

    /**
     * A brute-force scan that returns the first match. Throwing `AssertionError` when the bytes
     * are absent makes a test fail at this point instead of flipping a wrong byte.
     */
    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }

    @Test
    public void verifiesSignatureOffline() throws Exception {
        Context ctx = configured();
        byte[] digest = sha1("document".getBytes(StandardCharsets.UTF_8));
        String seal = new GMSealUtil().SESealToBase64(sealInfo(), signer(makerKeys.getPrivate()));
        // Raw signature bytes, not Base64, go straight to `verify`.
        byte[] signature = new GMSignatureUtil().SESignatureToBytes(signature(seal, digest), signer(userKeys.getPrivate()));

        assertEquals(0, SignatureVerifyFactory.getInstance(1, ctx, null).verify(signature, digest).getResult());
        byte[] otherDigest = sha1("altered document".getBytes(StandardCharsets.UTF_8));
        assertEquals(-2146500517, SignatureVerifyFactory.getInstance(1, ctx, null).verify(signature, otherDigest).getResult());

        // Mask -1 sets every bit and requests all checks. The test requires at least five results
        // and that each one passes.
        List<ResultDetail> details = SignatureVerifyFactory.getInstance(1, ctx, null).verifyDetailAndroid(signature, digest, -1, true);
        for (ResultDetail d : details) {
            assertEquals("item " + d.getType(), 0, d.getResult());
        }
        assertTrue(details.size() >= 5);

        // signed by a key that is not the certificate's
        byte[] forged = new GMSignatureUtil().SESignatureToBytes(signature(seal, digest), signer(makerKeys.getPrivate()));
        assertEquals(-2146500517, SignatureVerifyFactory.getInstance(1, ctx, null).verify(forged, digest).getResult());
    }

    @Test
    public void verifiesDetachedSignatureValue() throws Exception {
        Context ctx = configured();
        String seal = new TXSealUtil().SESealToBase64(sealInfo(), signer(makerKeys.getPrivate()));
        byte[] content = "document".getBytes(StandardCharsets.UTF_8);
        // The detached value is SHA1withRSA over the content bytes themselves, and the same text
        // "document" is passed to `verify` for it to check.
        String value = Base64.toBase64String(signer(userKeys.getPrivate()).sign(content));
        assertEquals(0, SignatureVerifyFactory.getInstance(1, ctx, null).verify("SHA1WITHRSA", userCert, "document", 1,
                value, seal, new Date(), null, null).getResult());
    }

    @Test
    public void verifiesCertificateLocally() throws Exception {
        configured();
        CertVerifyLocal verifier = new CertVerifyLocal();
        assertEquals(0, verifier.verifyReturnResult(userCert, new Date()).getResult());
        assertEquals(-2146697212, verifier.verifyReturnResult(Base64.toBase64String(selfSigned(ca.rsaKeyPair())), new Date()).getResult());
    }

    @Test
    public void getsParsesAndVerifiesTimestamp() throws Exception {
        byte[] data = "signature value".getBytes(StandardCharsets.UTF_8);
        // The request carries the SHA-1 imprint of the data, and the token parsed below must hand
        // back that same imprint.
        String ts = TSGenerator.getTSResponseBase64(tsaUrl, sha1(data), "SHA1", true);
        assertNotNull(ts);

        TSParse parse = new TSParse(ts);
        assertEquals(0, parse.getStatus());
        assertEquals("SHA1", parse.getHashAlgorithm());
        assertArrayEquals(sha1(data), parse.getMessageImprint());
        assertEquals("2.5.29.32.0", parse.getTsaPolicyId());
        assertEquals(Base64.toBase64String(ca.tsaCert().getEncoded()), parse.getCertBase64());
        // The generation time only has to fall within one minute of now, which allows for clock
        // and request delay.
        assertTrue(Math.abs(parse.getGenTime().getTime() - System.currentTimeMillis()) < 60_000);

        assertEquals(0, TSVerifier.verify(ts, data, null).getResult());
        // Other data gives a different imprint, which produces its own failure code, distinct from
        // the signature codes.
        assertEquals(-2146500558, TSVerifier.verify(ts, "other".getBytes(StandardCharsets.UTF_8), null).getResult());
        // a timestamp certificate no configured chain holds
        assertEquals(-2146697208, TSVerifier.verifyDetail(ts, data, Base64.toBase64String(selfSigned(ca.rsaKeyPair())), 0x40).get(0).getResult());
        // Port 1 has no server, so the request returns null instead of throwing.
        assertNull(TSGenerator.getTSResponseBase64("http://127.0.0.1:1/tsa", sha1(data), "SHA1", true));
        // the TSA's rejection of a 5-byte "SHA-1" imprint holds no token
        String rejected = TSGenerator.getTSResponseBase64(tsaUrl, new byte[5], "SHA1", true);
        assertEquals(2, new TSParse(rejected).getStatus());
        assertEquals(-2146500559, TSVerifier.verify(rejected, data, null).getResult());
    }

    @Test
    public void encryptsVerificationResult() throws Exception {
        // The result string is Base64 of AES/ECB/PKCS5 ciphertext under a fixed 16-byte key.
        // Decrypting it gives JSON whose detail fields are listed in alphabetical order.
        String text = ResultUtils.toVerifyResultString(Collections.singletonList(new ResultDetail(8, -2146500516, "签章已过期或未生效")));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY_".getBytes(StandardCharsets.UTF_8), "AES"));
        String json = new String(aes.doFinal(Base64.decode(text)), StandardCharsets.UTF_8);
        assertEquals("{\"resultDetail\":[{\"message\":\"签章已过期或未生效\",\"result\":-2146500516,\"type\":8}]}", json);
        // An empty result encrypts to a different string, so the output depends on the details it
        // carries.
        assertNotEquals(text, ResultUtils.toVerifyResultString(new Result()));
    }
}
