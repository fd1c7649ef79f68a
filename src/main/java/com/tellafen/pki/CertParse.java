/*
 * Reads a Cert's DER bytes into a JCA X509Certificate once, at construction, and answers every
 * later query from that object. The validity and signature checks turn JCA errors into this
 * package's exceptions. Subject and issuer strings go through AbstractParseBase's name mapping,
 * and single items are looked up by their mapped name. Extension values are unwrapped from their
 * outer OCTET STRING.
 */
package com.tellafen.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org3.bouncycastle.asn1.ASN1OctetString;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1String;

/**
 * 证书解析器<br>
 * 用JCA（可指定提供者，如"BC2"、"BC3"）解析X.509证书。主题和颁发者以“CN=..,C=..,O=..”的形式给出，
 * 项名按{@link AbstractParseBase}的映射（ST写作S，EMAILADDRESS写作E，……）。
 */
public class CertParse extends AbstractParseBase {

    X509Certificate x509;

    public CertParse(Cert c) throws CertParsingException {
        this(c, null);
    }

    /**
     * @param c 证书
     * @param provider JCA提供者名，null为默认提供者
     */
    public CertParse(Cert c, String provider) throws CertParsingException {
        try {
            // A named provider that is not installed throws NoSuchProviderException, which the
            // catch below turns into CertParsingException like any decoding error.
            CertificateFactory cf = provider == null ? CertificateFactory.getInstance("X.509")
                    : CertificateFactory.getInstance("X.509", provider);
            x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getDER()));
        } catch (Exception e) {
            throw new CertParsingException("证书解析失败: " + e.getMessage());
        }
    }

    public void checkValidity(Date date) throws CertDateVerifyException {
        try {
            // Checks that the date lies between notBefore and notAfter; each of the two JCA cases
            // gets its own message.
            x509.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new CertDateVerifyException("证书已过期");
        } catch (CertificateNotYetValidException e) {
            throw new CertDateVerifyException("证书尚未生效");
        }
    }

    public void verify(PublicKey key) throws CertChainVerifyException {
        try {
            // Any failure, a wrong key or an unsupported algorithm included, comes out as
            // CertChainVerifyException with the JCA message appended.
            x509.verify(key);
        } catch (Exception e) {
            throw new CertChainVerifyException("证书签名验证失败: " + e.getMessage());
        }
    }

    public String getSubject() {
        return DNnameMapping(x509.getSubjectX500Principal().toString());
    }

    public String getSubject(String item) {
        // The item goes through itemName before findSeg searches the fully mapped DN, so the item
        // and the DN use the same spelling.
        return findSeg(AllDNnameMapping(x509.getSubjectX500Principal().toString()), itemName(item));
    }

    public String getIssuer() {
        return DNnameMapping(x509.getIssuerX500Principal().toString());
    }

    public String getIssuer(String item) {
        return findSeg(AllDNnameMapping(x509.getIssuerX500Principal().toString()), itemName(item));
    }

    /** The DN item as the mapping writes it out ("ST" is written "S"). */
    private String itemName(String item) {
        Object mapped = all_dnnamemap.get(item);
        return mapped == null ? item : (String) mapped;
    }

    /**
     * 密钥用法，证书没有密钥用法扩展时各位均为false
     */
    public boolean[] getKeyUsage() {
        boolean[] usage = x509.getKeyUsage();
        // X.509 defines nine key usage bits, digitalSignature to decipherOnly, so each index of
        // the empty answer means the same as in a real one.
        return usage == null ? new boolean[9] : usage;
    }

    public Date getNotAfter() {
        return x509.getNotAfter();
    }

    public Date getNotBefore() {
        return x509.getNotBefore();
    }

    public PublicKey getPublicKey() {
        return x509.getPublicKey();
    }

    public BigInteger getSerialNumber() {
        return x509.getSerialNumber();
    }

    public String getSerialNumberDecString() {
        // Gives the serial in decimal digits, so serial 0x1F gives "31".
        return x509.getSerialNumber().toString();
    }

    public String getSigAlgName() {
        return x509.getSigAlgName();
    }

    public int getVersion() {
        // Gives the X.509 version as a number, 3 for a v3 certificate.
        return x509.getVersion();
    }

    /**
     * 扩展项的值（去掉外层OCTET STRING），没有该扩展时为null
     *
     * @param oid 扩展项的OID
     */
    public byte[] getExtensionValue(String oid) {
        byte[] ext = x509.getExtensionValue(oid);
        // The JCA returns the extnValue still wrapped in a DER OCTET STRING, and getOctets strips
        // that one layer.
        return ext == null ? null : ASN1OctetString.getInstance(ext).getOctets();
    }

    /**
     * 用户标识扩展项。The arc the issuing CA uses is not known; this UUID-arc (2.25) identifier
     * stands in for it.
     */
    public static final String OID_HEALTH_USERID = "2.25.311421821524017258929919713580386613449";

    /**
     * 证书中用户标识扩展项的文本值，没有该扩展时为null
     */
    public String getHealthUserid() {
        byte[] value = getExtensionValue(OID_HEALTH_USERID);
        if (value == null) {
            return null;
        }
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(value);
            // Parsed ASN.1 that is not a string type, a SEQUENCE for instance, also falls through
            // to the raw UTF-8 read below.
            if (p instanceof ASN1String) {
                return ((ASN1String) p).getString();
            }
        } catch (IOException e) {
            // 不是ASN.1编码：按文本读取
        }
        return new String(value, StandardCharsets.UTF_8);
    }
}
