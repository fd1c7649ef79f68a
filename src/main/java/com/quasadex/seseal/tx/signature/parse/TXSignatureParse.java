/*
 * Reads a DER-encoded seal result (a signed structure with a signer info, authenticated and
 * unauthenticated attribute lists, certificates and CRLs) and exposes its fields through the
 * ISignatureParser getters. The constructor decodes the bytes once and copies the authenticated
 * attributes into a list. Almost every getter then finds one attribute by its OID, decodes the
 * attribute's octet-string payload into a typed structure and returns one field of it. Nothing
 * else is cached, so each call decodes again, and a missing attribute gives null. getSignCert and
 * getTime combine several of these lookups.
 */
package com.quasadex.seseal.tx.signature.parse;

import com.quasadex.seseal.DN;
import com.quasadex.seseal.DigestAlgorithmUtil;
import com.quasadex.seseal.ISignatureParser;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.tx.seal.asn1.SealData;
import com.quasadex.seseal.tx.seal.asn1.SealIssuerCertInfo;
import com.quasadex.seseal.tx.signature.asn1.AppInfo;
import com.quasadex.seseal.tx.signature.asn1.ContentDigest;
import com.quasadex.seseal.tx.signature.asn1.HostInfo;
import com.quasadex.seseal.tx.signature.asn1.SealIssuerAndSerialNumber;
import com.quasadex.seseal.tx.signature.asn1.SealResult;
import com.quasadex.seseal.tx.signature.asn1.SealSoftVersion;
import com.quasadex.seseal.tx.signature.asn1.SignTimeShow;
import com.quasadex.seseal.verify.cert.HSCertParse;
import com.quasadex.tsp.TSParse;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org3.bouncycastle.asn1.ASN1GeneralizedTime;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1OctetString;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1Set;
import org3.bouncycastle.asn1.ASN1UTCTime;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.tsp.TimeStampResp;
import org3.bouncycastle.tsp.TSPException;
import org3.bouncycastle.util.encoders.Base64;

/**
 * TX签名数据解析
 *
 */
public class TXSignatureParse implements ISignatureParser {

    /**
     * Decoded root structure set by the constructor; every getter reads from it, directly or
     * through the attribute list.
     */
    private SealResult sealResult;//印章数据结果

    /**
     * The authenticated attributes in encoded order, each a sequence of (OID, octet-string value);
     * getAuthAttribute searches it.
     */
    private List<ASN1Sequence> authAttributeList;

    private ASN1Sequence unauthAttributeList;

    /**
     * Base64 text is decoded to DER bytes and handed to the byte-array constructor, so both entry
     * points parse the same way.
     */
    public TXSignatureParse(String sealResultBase64) throws Exception {
        this(Base64.decode(sealResultBase64));
    }

    public TXSignatureParse(byte[] sealResultByte) throws Exception {
        try {
            // SealResult.getInstance does the structural decoding; malformed input throws here and
            // leaves no partly built parser.
            this.sealResult = SealResult.getInstance(sealResultByte);
            ASN1Sequence attributes = sealResult.getSignerInfo().getAuthenticatedAttributes();
            List<ASN1Sequence> list = new ArrayList<>();
            // Copying the elements into a List lets getAuthAttribute search the attributes again
            // on every call, which a one-pass Enumeration could not.
            Enumeration<ASN1Sequence> enume = attributes.getObjects();
            while (enume.hasMoreElements()) {
                ASN1Sequence attribute = enume.nextElement();
                list.add(attribute);
            }
            this.authAttributeList = list;

            ASN1Sequence unauthAttributes = sealResult.getSignerInfo().getUnauthenticatedAttributes();
            this.unauthAttributeList = unauthAttributes;
        } catch (Exception e) {
            throw e;
        }
    }

    public Integer getVersion() {
        // A stored version of 0 is reported as null rather than 0, so callers cannot tell "0" from
        // "absent"; a stored 2 returns 2.
        if (this.sealResult.getVersion().getValue().intValue() == 0) {
            return null;
        }
        return this.sealResult.getVersion().getValue().intValue();
    }

    public byte[] getContent() {
        DEROctetString content = this.sealResult.getContent();
        // Content is optional in the structure; without it the method returns null instead of
        // failing on getOctets.
        if (content == null) return null;
        return this.sealResult.getContent().getOctets();
    }


    public String[] getCertificates() {
        ASN1Set seq = this.sealResult.getCertificates();
        if (seq != null) {
            // Each certificate is re-encoded to DER and Base64, then joined with ";" and split
            // again; Base64 never contains ';', so the split recovers the entries. Two
            // certificates A and B give "A;B;", and the trailing empty piece is dropped, giving
            // {A, B}.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < seq.size(); i++) {
                try {
                    sb.append(new String(Base64.encode(seq.getObjectAt(i).toASN1Primitive().getEncoded())));
                    sb.append(";");
                } catch (IOException e) {
                    // A certificate that fails to encode is printed and skipped, so the array can
                    // be shorter than the set.
                    e.printStackTrace();
                }
            }

            // An empty set gives "".split(";"), which is a one-element array holding an empty
            // string, not an empty array.
            return sb.toString().split(";");
        }
        return null;
    }

    public String[] getCrls() {
        ASN1Set seq = this.sealResult.getCrls();
        if (seq != null) {
            // Built the same way as getCertificates: each CRL becomes a Base64 DER entry, joined
            // with ';' and split again.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < seq.size(); i++) {
                try {
                    sb.append(new String(Base64.encode(seq.getObjectAt(i).toASN1Primitive().getEncoded())));
                    sb.append(";");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return sb.toString().split(";");
        }
        return null;
    }

    public DN getSignCertDN() {
        // The issuer name, serial and expiry of the signing certificate all come from the same
        // sealIssuerCertInfo attribute; the next two getters decode it again.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealIssuerCertInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealIssuerCertInfo sealIssuerCertInfo = SealIssuerCertInfo.getInstance(seq);
        if (sealIssuerCertInfo != null) {
            return new DN(sealIssuerCertInfo.getSealIssuerName());
        }

        return null;
    }

    public String getSignCertSN() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealIssuerCertInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealIssuerCertInfo sealIssuerCertInfo = SealIssuerCertInfo.getInstance(seq);
        if (sealIssuerCertInfo != null) {
            // longValue keeps only the low 64 bits of the serial; getSignCert converts the
            // certificate's serial the same way, so both sides of its comparison agree.
            return "" + sealIssuerCertInfo.getSn().getValue().longValue();
        }

        return null;
    }

    public Date getSignCertNotAfter() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealIssuerCertInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealIssuerCertInfo sealIssuerCertInfo = SealIssuerCertInfo.getInstance(seq);

        if (sealIssuerCertInfo != null) {
            // Returns the expiry stored in the signed attribute, not one read from a certificate.
            return sealIssuerCertInfo.getNotAfter().getDate();
        }

        return null;
    }

    /**
     * Finds, among the embedded certificates, the one whose serial matches the serial in the
     * sealIssuerCertInfo attribute, and returns it as Base64.
     */
    public String getSignCert() {
        String[] certs = getCertificates();
        HSCertParse certP;
        if (certs != null) {
            for (int i = 0; i < certs.length; i++) {
                try {
                    // If any certificate fails to parse, the whole search ends with null and later
                    // certificates are not tried.
                    certP = new HSCertParse(certs[i]);
                } catch (Exception e) {
                    return null;
                }
                // All three sealIssuerCertInfo values must be present; if any is missing, no
                // certificate is returned even when the serials would match.
                if (getSignCertSN() == null || getSignCertNotAfter() == null || getSignCertDN() == null) return null;
                // String comparison of decimal serials: an attribute serial of 4660 gives "4660",
                // which matches a certificate whose serial also converts to "4660".
                if (getSignCertSN().equals("" + certP.getSerialNumber().longValue())) {
                    return certs[i];
                }
            }
        }
        return null;
    }

    public String getAuthSignAlg() {
        // Maps the signer info's signature-algorithm OID to a readable name through SealX509Util.
        return SealX509Util.getAlgorithmName(this.sealResult.getSignerInfo().getSignAlgorithm().getAlgorithm());
    }

    public byte[] getSignedValue() {
        // Same octets as getAuthSignature; both read the signer info's signature field.
        return this.sealResult.getSignerInfo().getSignature().getOctets();
    }

    public String getDigestAlgorithm() {
        // The digest algorithm and digest value share the contentDigest attribute, which getDigest
        // decodes again.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.contentDigest);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        ContentDigest digest = ContentDigest.getInstance(seq);
        if (digest != null) {
            // DigestAlgorithmUtil turns the stored algorithm identifier into a name.
            return DigestAlgorithmUtil.getAlgorithmName(digest.getDigestAlgorithm());
        }

        return null;
    }

    public byte[] getDigest() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.contentDigest);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        ContentDigest digest = ContentDigest.getInstance(seq);
        if (digest != null) {
            return digest.getDigest().getOctets();
        }

        return null;
    }

    public byte[] getSeal() {
        // The seal attribute holds an encoded SealData sequence; it is decoded and encoded again,
        // so the returned bytes are SealData's own encoding.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.seal);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealData seal = SealData.getInstance(seq);
        try {
            return seal.getEncoded();
        } catch (IOException e) {

        }
        return null;
    }

    public String getSealB64() {
        // Same decoding as getSeal, then Base64 of the encoding.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.seal);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealData seal = SealData.getInstance(seq);
        try {
            return new String(Base64.encode(seal.getEncoded()));
        } catch (IOException e) {

        }
        return null;
    }

    public DN getSealIssuerName() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealIssuerAndSerialNumber);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealIssuerAndSerialNumber seal = SealIssuerAndSerialNumber.getInstance(seq);
        // Unlike most getters, there is no null check after getInstance; the attribute, when
        // present, is expected to decode to a full SealIssuerAndSerialNumber.
        return new DN(seal.getIssuer());
    }

    public String getSealSerialNumber() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealIssuerAndSerialNumber);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealIssuerAndSerialNumber seal = SealIssuerAndSerialNumber.getInstance(seq);
        // The serial is rendered in decimal from its low 64 bits, as in getSignCertSN.
        return "" + seal.getSerialNumber().getValue().longValue();
    }

    public Date getTime() {
        // An explicit time attribute takes precedence; only when it is absent does the time come
        // from the timestamp token.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.time);
        if (oct != null) {
            Date date = null;
            try {
                // The payload is tried as GeneralizedTime first; any failure, including a
                // different tag, falls through to UTCTime.
                ASN1GeneralizedTime time = ASN1GeneralizedTime.getInstance(oct.getOctets());
                return time.getDate();
            } catch (Exception e) {
                // not a GeneralizedTime, fall back to UTCTime
                ASN1UTCTime time = ASN1UTCTime.getInstance(oct.getOctets());
                try {
                    date = time.getDate();
                } catch (ParseException e1) {
                }
            }


            return date;
        }

        // Fallback path: the timestamp attribute's response is re-encoded as Base64 and parsed by
        // TSParse, whose generation time becomes the signing time.
        String tsBase64 = getTimeStampB64();
        TSParse tsp = null;
        try {
            tsp = new TSParse(tsBase64);
        } catch (TSPException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Parse errors are printed and yield null here.
        return tsp == null ? null : tsp.getGenTime();
    }

    public byte[] getTimeStamp() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.timeStamp);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        // The timeStamp attribute payload is decoded as an RFC 3161 TimeStampResp and re-encoded.
        TimeStampResp ts = TimeStampResp.getInstance(seq);
        if (ts != null) {
            try {
                return ts.getEncoded();
            } catch (IOException e) {

            }
        }

        return null;
    }

    public String getTimeStampB64() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.timeStamp);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        // Same decoding as getTimeStamp; the Base64 form is what getTime passes to TSParse.
        TimeStampResp ts = TimeStampResp.getInstance(seq);
        if (ts != null) {
            try {
                return new String(Base64.encode(ts.getEncoded()));
            } catch (IOException e) {

            }
        }

        return null;
    }

    public Integer getContentGenAlgVersion() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.contentGenAlgVersion);
        if (oct == null) return null;
        // This attribute's payload is a bare INTEGER rather than a sequence, so it is decoded
        // directly.
        ASN1Integer version = ASN1Integer.getInstance(oct.getOctets());

        if (version != null) {
            return version.getValue().intValue();
        }

        return null;
    }

    public String getAppInfoName() {
        // Name and version both come from the appInfo sequence, decoded again on each call.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.appInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        AppInfo appInfo = AppInfo.getInstance(seq);
        if (appInfo != null) {
            return appInfo.getName().getString();
        }

        return null;
    }

    public String getAppInfoVersion() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.appInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        AppInfo appInfo = AppInfo.getInstance(seq);
        if (appInfo != null) {
            return appInfo.getVersion().getString();
        }

        return null;
    }

    public String getDocName() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.docName);
        if (oct == null) return null;
        // The docName payload is a bare UTF8String.
        DERUTF8String docName = DERUTF8String.getInstance(oct.getOctets());
        if (docName != null) {
            return docName.getString();
        }

        return null;
    }

    public String getHostInfoIp() {
        // IP, MAC address and computer name are three fields of one hostInfo attribute; each
        // getter decodes it separately.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.hostInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        HostInfo hostInfo = HostInfo.getInstance(seq);
        if (hostInfo != null) {
            return hostInfo.getIp().getString();
        }

        return null;
    }

    public String getHostInfoMacAddress() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.hostInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        HostInfo hostInfo = HostInfo.getInstance(seq);
        if (hostInfo != null) {
            return hostInfo.getMacAddress().getString();
        }

        return null;
    }

    public String getHostInfoComputerName() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.hostInfo);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        HostInfo hostInfo = HostInfo.getInstance(seq);
        if (hostInfo != null) {
            return hostInfo.getComputerName().getString();
        }

        return null;
    }

    /**
     * This format carries none of these values; the next four getters also return null.
     */
    public String getSealAuthDataSum() {
        return null;
    }

    public byte[] getHandSignPic() {
        return null;
    }

    public String getHandSignPicMD() {
        return null;
    }

    public String getTextSignPic() {
        return null;
    }

    public String getTextSignPicMD() {
        return null;
    }

    public Integer getSealAuthType() {
        // Always reports 0 for this format.
        return 0;
    }

    public Integer getSignTimeShowFormat() {
        // The signature-time display settings live in the unauthenticated attributes, so they are
        // found through getUnAuthAttribute.
        DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
        if (signTimeShow != null) {
            return signTimeShow.getFormat().getValue().intValue();
        }

        return null;
    }

    public String getSignTimeFontName() {
        DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
        if (signTimeShow != null) {
            return signTimeShow.getFontName().getString();
        }

        return null;
    }

    public Integer getSignTimeFontSize() {
        DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
        if (signTimeShow != null) {
            return signTimeShow.getFontSize().getValue().intValue();
        }

        return null;
    }

    public Integer getSignTimeColor() {
        DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
        if (signTimeShow != null) {
            return signTimeShow.getColor().getValue().intValue();
        }

        return null;
    }

    public String getSignTimePosition() {
        DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
        if (signTimeShow != null) {
            return signTimeShow.getPosition().getString();
        }

        return null;
    }

    public Integer getSealSoftVersionType() {
        // Type and version are two fields of one sealSoftVeriosnAttribute attribute, decoded again
        // by the next getter.
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealSoftVeriosnAttribute);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealSoftVersion sealSoftVersion = SealSoftVersion.getInstance(seq);
        if (sealSoftVersion != null) {
            return sealSoftVersion.getSealSoftType().getValue().intValue();
        }

        return null;
    }

    public String getSealSoftVersion() {
        DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealSoftVeriosnAttribute);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SealSoftVersion sealSoftVersion = SealSoftVersion.getInstance(seq);
        if (sealSoftVersion != null) {
            return sealSoftVersion.getSealSoftVersion().getString();
        }

        return null;
    }

    /**
     * Linear search returning the value of the first attribute whose OID matches; later duplicates
     * are never seen. Each value must be an octet string, or the cast throws ClassCastException.
     */
    private DEROctetString getAuthAttribute(ASN1ObjectIdentifier objectIdentifier) {
        Iterator<ASN1Sequence> iterator = this.authAttributeList.iterator();
        while (iterator.hasNext()) {
            ASN1Sequence seq = iterator.next();
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
            if (oid.equals(objectIdentifier)) {
                return (DEROctetString) seq.getObjectAt(1);
            }
        }
        return null;
    }

    private DEROctetString getUnAuthAttribute(ASN1ObjectIdentifier objectIdentifier) {
        // Read from the signer info on each call instead of from a cached copy.
        ASN1Sequence sequence = this.sealResult.getSignerInfo().getUnauthenticatedAttributes();
        if (sequence == null) {
            return null;
        }
        // Two layouts are accepted: a sequence of (OID, value) attribute sequences, or one bare
        // (OID, value) pair. The type of the first element decides which one applies.
        if ((sequence.getObjectAt(0) instanceof ASN1Sequence)) {
            for (int i = 0; i < sequence.size(); i++) {
                ASN1Sequence oid = (ASN1Sequence) sequence.getObjectAt(i);
                // In the list layout, the first attribute with a matching OID wins, as in
                // getAuthAttribute.
                if (oid.getObjectAt(0).equals(objectIdentifier)) {
                    return (DEROctetString) oid.getObjectAt(1);
                }
            }
            return null;
        }

        // In the bare layout, the whole sequence is the single attribute, so only element 0 can
        // match.
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
        if (oid.equals(objectIdentifier)) {
            return (DEROctetString) sequence.getObjectAt(1);
        }


        return null;
    }

    public byte[] getAuthSignature() {
        return sealResult.getSignerInfo().getSignature().getOctets();
    }

    public byte[] getTbsSign() {
        try {
            // Returns the DER re-encoding of the authenticated-attribute sequence; an encoding
            // failure is printed and yields null.
            return this.sealResult.getSignerInfo().getAuthenticatedAttributes().getEncoded("DER");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the decoded SignTimeShow structure itself, from which the getSignTime* getters each
     * take one field.
     */
    @Override
    public SignTimeShow getSignTimeShow() {
        DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
        if (oct == null) return null;
        ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
        SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
        if (signTimeShow != null) {
            return signTimeShow;
        }
        return null;
    }
}
