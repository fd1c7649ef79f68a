/*
 * Wraps one seal, given as raw bytes or as Base64, and exposes its fields as plain Java values
 * such as ints, strings, dates and DN objects. The constructor decodes the outer SealData once and
 * caches its to-be-signed part, and every getter reads from those two cached objects without
 * changing them. Values kept in extensions (start time, expiry time and issuer certificate
 * details) come back as null when the extensions, the specific extension, or its parsing is
 * missing. The certificate-binding getters reinterpret the binding octets differently for each
 * binding type.
 */
package com.quasadex.seseal.tx.seal.parse;

import com.quasadex.seseal.DN;
import com.quasadex.seseal.DigestAlgorithmUtil;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX509Name;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.tx.seal.asn1.SealData;
import com.quasadex.seseal.tx.seal.asn1.SealExtension;
import com.quasadex.seseal.tx.seal.asn1.SealIssuerCertInfo;
import com.quasadex.seseal.tx.seal.asn1.TBSSealData;
import com.quasadex.seseal.verify.VerifyException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org3.bouncycastle.asn1.ASN1GeneralizedTime;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERUTCTime;
import org3.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x509.Extension;
import org3.bouncycastle.asn1.x509.Extensions;
import org3.bouncycastle.asn1.x509.X509Name;
import org3.bouncycastle.util.encoders.Base64;

public class TXSealParse implements ISealParser {

    /**
     * Not assigned anywhere else in this class, so getSealFormatType returns 0.
     */
    private int sealFormatType = 0;

    // 印章原始格式
    private SealData sealData;
    private TBSSealData tbsSealData;
    // 印章base64
    private String sealBase64;

    /**
     * Decoding happens only here; all later getters work on the cached sealData and tbsSealData.
     */
    public TXSealParse(byte[] sealByte) {
        sealData = SealData.getInstance(sealByte);

        tbsSealData = sealData.getTbsSealData();

    }

    /**
     * The Base64 text is stored only by this constructor, so an instance built from bytes returns
     * null from getSealBase64; the assignment follows this() because the delegating call must come
     * first.
     */
    public TXSealParse(String sealBase64) {
        this(Base64.decode(sealBase64));
        this.sealBase64 = sealBase64;
    }


    @Override
    public int getSealFormatType() {
        return sealFormatType;
    }

    @Override
    public String getSealBase64() {
        return sealBase64;
    }

    public int getVersion() {
        return tbsSealData.getVersion().getValue().intValue();
    }

    public String getSerialNumber() {
        // BigInteger.longValue keeps only the low 64 bits, so a serial of 2^64 + 5 would be
        // returned as "5".
        return "" + tbsSealData.getSealSerialNumber().getValue().longValue();
    }

    @Override
    public String getSignatureAlgorithm() {
        // Seal version 1 resolves the name with DigestAlgorithmUtil and any other version with
        // SealX509Util; both read the signature algorithm OID from the outer SealData, not from
        // the to-be-signed part.
        if (getSealVersion() == 1) {
            return DigestAlgorithmUtil.getAlgorithmName(sealData.getSignatureAlgorithm().getAlgorithm());
        } else {
            return SealX509Util.getAlgorithmName(sealData.getSignatureAlgorithm().getAlgorithm());
        }
    }

    public int getSealVersion() {
        return tbsSealData.getSealVersion().getValue().intValue();
    }

    public int getSealType() {
        return tbsSealData.getSealType().getValue().intValue();
    }

    public String getSealIdentifier() {
        return tbsSealData.getSealIdentifier().toString();
    }

    public String getSealName() {
        return tbsSealData.getSealName().toString();
    }

    public DN getSealIssuer() {
        return new DN(tbsSealData.getSealIssuer());
    }

    public DN getSealUser() {
        return new DN(tbsSealData.getSealUser());
    }


    public DN getSealHolder() {
        return new DN(tbsSealData.getSealHolder());
    }

    public int getCertBindingType() {
        return tbsSealData.getCertBinding().getCertBindingType().getValue().intValue();
    }

    public String getCertBindingName() {

        // 绑定值的首个元素是属性 OID，有已知符号时返回符号，否则返回 OID 本身
        byte[] bindingValue = tbsSealData.getCertBinding().getCertBindingValue().getOctets();
        // The binding octets are themselves a DER sequence; for attribute and extension bindings
        // its first element is an OID.
        ASN1Sequence seq = ASN1Sequence.getInstance(bindingValue);
        if (!(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
            return null; // type 3: the value is a whole name, not one attribute
        }
        // Null here means the OID has no known symbol.
        Object obj = SealX509Name.DefaultSymbols.get((ASN1ObjectIdentifier) seq.getObjectAt(0));
        if (obj == null) {
            String oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
            return oid;
        }

        return SealX509Name.DefaultSymbols.get((ASN1ObjectIdentifier) seq.getObjectAt(0)).toString();
    }

    /**
     * Dispatches on the binding type: 1 returns the attribute's value, 2 returns the extension's
     * value, and 3 parses the octets as a whole name rendered as an X509Name string; any other
     * type is handled by the final branch.
     */
    public String getCertBindingValue() {

        byte[] bindingValue = tbsSealData.getCertBinding().getCertBindingValue().getOctets();
        if (getCertBindingType() == 1) {
            return new String(AttributeTypeAndValue.getInstance(ASN1Sequence.getInstance(bindingValue)).getValue().toASN1Primitive().toString());
        } else if (getCertBindingType() == 2) {
            return new String(SealExtension.getInstance(ASN1Sequence.getInstance(bindingValue)).getExtValue().toASN1Primitive().toString());
        } else if (getCertBindingType() == 3) {
            X500Name subjectName = X500Name.getInstance(bindingValue);
            X509Name subjectName509 = X509Name.getInstance(subjectName);
            return subjectName509.toString();
        } else {
            // 跳过扩展值前两个字节后按字符串返回
            DEROctetString extent = (DEROctetString) DEROctetString.getInstance(SealExtension.getInstance(ASN1Sequence.getInstance(bindingValue)).getExtValue());
            // For example, 10 extension octets produce a string from bytes 2 through 9 decoded
            // with the platform default charset; exactly 2 octets give an empty string, and fewer
            // than 2 make the String constructor throw.
            return new String(extent.getOctets(), 2, extent.getOctets().length - 2);

        }

    }


    public Date getIssuerTime() {
        return tbsSealData.getIssuerTime().getDate();
    }

    /**
     * The beginDate value's string form is re-parsed as a UTCTime and converted with getDate; the
     * method returns null when extensions are absent, when beginDate is absent, or when parsing
     * fails.
     */
    public Date getSealStartTime() {

        Extensions extensions = tbsSealData.getExtensions();
        if (null != extensions) {
            Extension beginDateExtension = extensions.getExtension(SealObjectIdentifiers.beginDate);
            if (null != beginDateExtension) {
                String dateStr = beginDateExtension.getParsedValue().toString();
                try {
                    return new DERUTCTime(dateStr).getDate();
                } catch (ParseException e) {
                    return null;
                }
            }
        }

        return null;
    }

    public Date getSealExpiryTime() {
        Extensions extensions = tbsSealData.getExtensions();
        if (null != extensions) {
            Extension endDateExtension = extensions.getExtension(SealObjectIdentifiers.endDate);
            if (null != endDateExtension) {
                String dateStr;
                Object o = endDateExtension.getParsedValue();
                // A GeneralizedTime is converted directly; every other value goes through the
                // UTCTime path, where getAdjustedDate maps two-digit years below 50 to 20xx and
                // the rest to 19xx.
                if (o instanceof ASN1GeneralizedTime) {
                    try {
                        return ((ASN1GeneralizedTime) o).getDate();
                    } catch (ParseException e) {
                        return null;
                    }
                } else {
                    dateStr = endDateExtension.getParsedValue().toString();
                }

                Date endDate = null;
                try {
                    endDate = new DERUTCTime(dateStr).getAdjustedDate();
                } catch (ParseException e) {
                    return null;
                }
                return endDate;
            }
        }

        return null;

    }


    // 印章图片信息
    public int getSealPicWidth() {
        // The picture getters do not check for null, since the parser always reads the picture as
        // a required element.
        return tbsSealData.getSealPic().getWidth().getValue().intValue();
    }

    public int getSealPicHeight() {
        return tbsSealData.getSealPic().getHeight().getValue().intValue();
    }

    public String getSealPicType() {
        return tbsSealData.getSealPic().getType().toString();
    }

    public byte[] getSealPic() {
        return tbsSealData.getSealPic().getPicture().getBytes();
    }

    /**
     * The three issuer-certificate getters each re-encode the sealIssuerCertInfo extension's
     * parsed value to DER and parse a SealIssuerCertInfo from it; each returns null when the
     * extensions or the extension are missing, or when encoding throws IOException.
     */
    public DN getSealIssuerCertInfoDN() {

        Extensions extensions = tbsSealData.getExtensions();
        if (null != extensions) {

            Extension extension = extensions.getExtension(SealObjectIdentifiers.sealIssuerCertInfo);
            if (null != extension) {
                byte[] bytes = null;
                try {
                    bytes = extension.getParsedValue().toASN1Primitive().getEncoded();
                } catch (IOException e) {
                    return null;
                }
                SealIssuerCertInfo  sealIssuerCertInfo = SealIssuerCertInfo.getInstance(bytes);
                X500Name name = sealIssuerCertInfo.getSealIssuerName();
                return new DN(name);
            }
        }
        return null;
    }

    public String getSealIssuerCertInfoSN() {
        Extensions extensions = tbsSealData.getExtensions();
        if (null != extensions) {

            Extension extension = extensions.getExtension(SealObjectIdentifiers.sealIssuerCertInfo);
            if (null != extension) {
                byte[] bytes = null;
                try {
                    bytes = extension.getParsedValue().toASN1Primitive().getEncoded();
                } catch (IOException e) {
                    return null;
                }
                SealIssuerCertInfo  sealIssuerCertInfo = SealIssuerCertInfo.getInstance(bytes);
                return sealIssuerCertInfo.getSn().getValue().toString();
            }
        }
        return null;
    }

    public Date getSealIssuerCertInfoNotAfter() {
        Extensions extensions = tbsSealData.getExtensions();
        if (null != extensions) {

            Extension extension = extensions.getExtension(SealObjectIdentifiers.sealIssuerCertInfo);
            if (null != extension) {
                byte[] bytes = null;
                try {
                    bytes = extension.getParsedValue().toASN1Primitive().getEncoded();
                } catch (IOException e) {
                    return null;
                }
                SealIssuerCertInfo  sealIssuerCertInfo = SealIssuerCertInfo.getInstance(bytes);
                return sealIssuerCertInfo.getNotAfter().getDate();
            }
        }
        return null;
    }
    //TBSSign
    public byte[] getTBSign() {


        try {
            // Re-encodes the cached structure through TBSSealData.toASN1Primitive instead of
            // returning the original input bytes; an IOException is printed and turned into null.
            return tbsSealData.getEncoded("DER");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }
    //签名值
    public byte[] getSignedData()  {

        try {
            // Any exception while reading the signature value is printed and turned into a null
            // result.
            return sealData.getSignatureValue().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public String getCert() {
        return null;
    }

    @Override
    public String getSealMakerCert() {
        return null;
    }




    @Override
    public void verify() throws VerifyException {

    }
}
