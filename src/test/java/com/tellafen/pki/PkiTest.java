/*
 * Builds one self-signed RSA certificate before the tests and checks it two ways: field parsing
 * with validity dates, and signature verification. makeCertificate stores the key pair and the
 * PEM-loaded Cert in static fields, and both tests read them. The certificate's subject uses
 * Chinese attribute values, so the parsing assertions also cover non-ASCII text.
 */
package com.tellafen.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x509.Extension;
import org3.bouncycastle.asn1.x509.KeyUsage;
import org3.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PkiTest {
    /**
     * Milliseconds in one day, used to place the validity window and the probe dates.
     */
    static final long DAY = 24L * 3600 * 1000;
    static KeyPair keys;
    static Cert cert;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
        Date now = new Date();
        // The certificate is valid from one day before now to 365 days after, with serial 1234567.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA,O=Example CA,C=CN"), BigInteger.valueOf(1234567),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY),
                new X500Name("CN=张三,OU=测试部,O=示例公司,ST=河北,L=石家庄,C=CN"), keys.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256WithRSA").build(keys.getPrivate())).getEncoded();
        // as a PEM text with its header and footer, the way certificates reach the app
        cert = new Cert(new Cert(der).getPEMWithBeginAndEnd());
    }

    @Test
    public void parsesCertificateFields() throws Exception {
        CertParse cp = new CertParse(cert, "BC3");
        // The expected subject lists the attributes in a different order from the builder's input
        // and labels ST as S.
        assertEquals("CN=张三,C=CN,O=示例公司,OU=测试部,S=河北,L=石家庄", cp.getSubject());
        assertEquals("石家庄", cp.getSubject(AbstractParseBase.DN_LOCATION));
        assertEquals("Test CA", cp.getIssuer(AbstractParseBase.DN_CN));

        CertFieldMap fields = new CertFieldMap(cp);
        assertEquals("3", fields.get(CertFieldMap.KEY_VERSION));
        assertEquals("1234567", fields.get(CertFieldMap.KEY_SERIAL));
        assertEquals("河北", fields.get(CertFieldMap.KEY_SUBJECT_STATE));
        assertEquals("Example CA", fields.get(CertFieldMap.KEY_ISSUER_ORG));
        // Nine key-usage flags, one character each; digitalSignature and nonRepudiation are set,
        // giving 1,1 and then seven 0s.
        assertEquals("110000000", fields.get(CertFieldMap.KEY_USAGE));

        cp.checkValidity(new Date());
        try {
            // 400 days ahead is past the notAfter date of now plus 365 days, so this check must
            // throw.
            cp.checkValidity(new Date(System.currentTimeMillis() + 400 * DAY));
            fail("expired certificate accepted");
        } catch (CertDateVerifyException expected) {
        }
    }

    @Test
    public void verifiesSignatureAndRejectsAlteredData() throws Exception {
        byte[] data = "合同正文".getBytes(StandardCharsets.UTF_8);
        // The data is signed with SHA1WithRSA, while the certificate itself was signed with
        // SHA256WithRSA.
        Signature s = Signature.getInstance("SHA1WithRSA");
        s.initSign(keys.getPrivate());
        s.update(data);
        byte[] signature = s.sign();

        Verifiers all = new Verifiers();
        all.add(new DefaultSignVerifier(2, data, signature));
        Verify.doVerify(cert, all);

        byte[] altered = data.clone();
        // Flipping the lowest bit of the first byte is enough to make the signature check fail.
        altered[0] ^= 1;
        try {
            Verify.doVerify(cert, new DefaultSignVerifier(2, altered, signature));
            fail("altered data verified");
        } catch (SignVerifyException expected) {
        }
    }
}
