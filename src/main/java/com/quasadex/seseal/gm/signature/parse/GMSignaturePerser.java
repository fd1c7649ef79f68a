/*
 * Reads a DER-encoded seal signature once, in the constructor, and serves its parts through the
 * ISignatureParser getters. The constructor decodes the outer signature and its time info, then
 * decodes a Base64-wrapped attribute container whose optional entries each carry DER bytes inside
 * an octet string; these are re-parsed into the fields. Later getters read those fields, or
 * re-read the to-sign part of the stored signature; the signer certificate is parsed again on each
 * certificate getter call. Getters that hit a parsing or encoding exception print its stack trace
 * and return null.
 */
package com.quasadex.seseal.gm.signature.parse;

import com.tellafen.ext3.asn1.SMObjectIdentifiers;
import com.tellafen.pki.Cert;
import com.tellafen.pki.CertCodingException;
import com.tellafen.pki.CertParse;
import com.tellafen.pki.CertParsingException;
import com.quasadex.seseal.DN;
import com.quasadex.seseal.ISignatureParser;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.gm.signature.asn1.GMAttributes;
import com.quasadex.seseal.gm.signature.asn1.GMSESignature;
import com.quasadex.seseal.gm.signature.asn1.TimeInfo;
import com.quasadex.seseal.tx.signature.asn1.AppInfo;
import com.quasadex.seseal.tx.signature.asn1.HostInfo;
import com.quasadex.seseal.tx.signature.asn1.SealSoftVersion;
import com.quasadex.seseal.tx.signature.asn1.SignTimeShow;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1Set;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.ASN1UTCTime;
import org3.bouncycastle.asn1.DERUTCTime;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org3.bouncycastle.asn1.tsp.TimeStampResp;
import org3.bouncycastle.tsp.TSPException;
import org3.bouncycastle.tsp.TimeStampResponse;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 印模签名结构解析类
 */
public class GMSignaturePerser implements ISignatureParser {

    /**
     * 印章签名结构
     */
    private GMSESignature gmSignature;

    /**
     * 签名时间（包含不可抵赖性时间戳）
     */
    private TimeInfo timeInfo;

    /**
     * 签名时间位置显示信息
     */
    private SignTimeShow signTimeShow;

    /**
     * 开发商应用程序信息
     */
    private AppInfo appInfo;

    /**
     * 可选项，签名明文
     */
    private DEROctetString content;

    /**
     * 可选项。由证书按照DER编码后组成的ASN1集合
     */
    private ASN1Set certificates;

    /**
     * 可选项。证书吊销列表ASN1集合，其中每个单元都是一份CRL
     */
    private ASN1Set crls;

    /**
     * 可选项。算法版本号
     */
    private ASN1Integer contentGenAlgVersion;

    /**
     * 可选项。文档名
     */
    private DERUTF8String docName;

    /**
     * 服务器主机信息
     */
    private HostInfo hostInfo;

    /**
     * 印章软件版本信息
     */
    private SealSoftVersion sealSoftVersion;

    /**
     * 印章签名结构构造函数
     *
     * @param gmSignatureBase64 印章签名结构BASE64
     */
    public GMSignaturePerser(String gmSignatureBase64) {
        // The Base64 text is decoded before delegating, so a decoding failure reaches the caller
        // before any field is set.
        this(Base64.decode(gmSignatureBase64));
    }

    /**
     * 印章签名结构构造函数
     *
     * @param b 印章签名结构
     */
    public GMSignaturePerser(byte[] b) {
        // This step and the time info step sit outside the try block, so a failure in either
        // propagates and no object is built; getTime and the timestamp getters rely on timeInfo
        // being set.
        this.gmSignature = GMSESignature.getInstance(b);
        // The time info is encoded again and parsed into its own TimeInfo object, so its choice
        // can later be tested with instanceof.
        this.timeInfo = TimeInfo.getInstance(gmSignature.getToSign().getTimeInfo().getBytes());
        try {
            // The property info octets hold Base64 text, not DER, so they are decoded first. Every
            // attribute below shares this one try block, so the first failure skips all later
            // attributes. For example, if the app info value is not a DEROctetString, the cast
            // throws and content, certificates, crls and the fields after them stay null even when
            // present.
            GMAttributes attributes = GMAttributes.getInstance(Base64.decode(gmSignature.getToSign().getPropertyInfo().getOctets()));
            if (attributes.getSignTimeShow() != null) {
                // Each attribute value is an octet string that wraps the DER bytes of the real
                // structure; the sign time display data is parsed as a SEQUENCE.
                this.signTimeShow = SignTimeShow.getInstance(ASN1Sequence.getInstance(((DEROctetString) attributes.getSignTimeShow().getValue()).getOctets()));
            }

            if (attributes.getAppInfo() != null) {
                this.appInfo = AppInfo.getInstance(ASN1Sequence.getInstance(((DEROctetString) attributes.getAppInfo().getValue()).getOctets()));
            }

            if (attributes.getContent() != null) {
                // Content is kept as the octet string itself, without further parsing; getContent
                // returns its octets.
                this.content = (DEROctetString) attributes.getContent().getValue();
            }

            if (attributes.getCertificates() != null) {
                // The octets encode a SET whose elements are the certificates; keeping the set
                // lets getCertificates encode each element on its own.
                this.certificates = ASN1Set.getInstance(((DEROctetString) attributes.getCertificates().getValue()).getOctets());
            }

            if (attributes.getCrls() != null) {
                this.crls = ASN1Set.getInstance(((DEROctetString) attributes.getCrls().getValue()).getOctets());
            }

            if (attributes.getContentGenAlgVersion() != null) {
                // The algorithm version is stored as a DER INTEGER inside the octet string.
                this.contentGenAlgVersion = ASN1Integer.getInstance(((DEROctetString) attributes.getContentGenAlgVersion().getValue()).getOctets());
            }

            if(attributes.getDocName() != null){
            	this.docName = DERUTF8String.getInstance(((DEROctetString) attributes.getDocName().getValue()).getOctets());
            }

            if(attributes.getHostInfo() != null){
            	this.hostInfo = HostInfo.getInstance(ASN1Sequence.getInstance(((DEROctetString) attributes.getHostInfo().getValue()).getOctets()));
            }

            if(attributes.getSealSoftVersion() != null){
            	this.sealSoftVersion = SealSoftVersion.getInstance(ASN1Sequence.getInstance(((DEROctetString) attributes.getSealSoftVersion().getValue()).getOctets()));
            }

        } catch (Exception e) {
            // Any exception reaching this point is printed and not rethrown, so the object is
            // still built with only the attributes parsed before the failure.
            e.printStackTrace();
        }
    }

    /**
     * 获取版本号
     */
    @Override
    public Integer getVersion() {
        // The version INTEGER is narrowed with intValue, which keeps only the low 32 bits of a
        // larger value.
        return gmSignature.getToSign().getVersion().getValue().intValue();
    }

    /**
     * 获取原文
     */
    @Override
    public byte[] getContent() {
        // Null means either that the attribute was absent or that constructor parsing stopped
        // before reaching it.
        if (content != null) {
            return content.getOctets();
        }
        return null;
    }

    /**
     * 获取证书ASN1集合
     */
    @Override
    public String[] getCertificates() {
        if (certificates != null) {
            // The result has one slot per set element. Each element is DER-encoded again and
            // Base64-encoded. A slot whose encoding throws stays null while the others are still
            // filled, so a 3-element set whose second element fails gives [b64, null, b64].
            String[] certs = new String[certificates.size()];
            for (int i = 0; i < certificates.size(); i++) {
                try {
                    certs[i] = new String(Base64.encode(certificates.getObjectAt(i).toASN1Primitive().getEncoded()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return certs;
        }
        return null;
    }

    /**
     * 获取CRL吊销列表ASN1集合
     */
    @Override
    public String[] getCrls() {
        // Built the same way as getCertificates: one Base64 string per CRL, with null in any slot
        // whose encoding fails.
        if (crls != null) {
            String[] crl = new String[crls.size()];
            for (int i = 0; i < crls.size(); i++) {
                try {
                    crl[i] = new String(Base64.encode(crls.getObjectAt(i).toASN1Primitive().getEncoded()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return crl;
        }
        return null;
    }

    /**
     * 获取签名证书颁发者
     */
    @Override
    public DN getSignCertDN() {
        // The certificate is parsed from the to-sign cert octets on every call. The DN returned is
        // the certificate's issuer, not its subject.
        CertParse parse;
        try {
            parse = new CertParse(new Cert(gmSignature.getToSign().getCert().getOctets()), "BC");
            return new DN(parse.getIssuer());
        } catch (CertParsingException e) {
            e.printStackTrace();
        } catch (CertCodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取签名证书序列号
     */
    @Override
    public String getSignCertSN() {
        CertParse parse;
        // The serial number is returned in its toString form; any certificate parsing or coding
        // failure yields null.
        try {
            parse = new CertParse(new Cert(gmSignature.getToSign().getCert().getOctets()), "BC");
            return parse.getSerialNumber().toString();
        } catch (CertParsingException e) {
            e.printStackTrace();
        } catch (CertCodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取签名证书有效期
     */
    @Override
    public Date getSignCertNotAfter() {
        CertParse parse;
        try {
            // The end of the certificate's validity period, read from a fresh parse on each call.
            parse = new CertParse(new Cert(gmSignature.getToSign().getCert().getOctets()), "BC");
            return parse.getNotAfter();
        } catch (CertParsingException e) {
            e.printStackTrace();
        } catch (CertCodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取签名证书
     */
    @Override
    public String getSignCert() {
        // No certificate parsing is done here, only Base64 of the raw octets, so this still
        // returns a value when CertParse would reject the bytes.
        return new String(Base64.encode(gmSignature.getToSign().getCert().getOctets()));
    }

    /**
     * 获取印章签名算法的名称
     */
    @Override
    public String getAuthSignAlg() {
        // The name comes from the signature algorithm OID through SealX509Util.
        return SealX509Util.getAlgorithmName(gmSignature.getToSign().getSignatureAlgorithm());
    }

    /**
     * 获取印章签名值
     */
    @Override
    public byte[] getAuthSignature() {
        try {
            // The signature value bytes; getSignedValue returns the same bytes.
            return gmSignature.getSignature().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取印章摘要算法的名称
     */
    @Override
    public String getDigestAlgorithm() {
        // The digest algorithm is inferred from the signature algorithm OID by comparing dotted
        // ids. SM3WithSM2 maps to SealX509Util's name for SM3, sha1WithRSAEncryption maps to the
        // literal "SHA1", and any other OID gives null.
        ASN1ObjectIdentifier oid = gmSignature.getToSign().getSignatureAlgorithm();
        if (oid.getId().equals(SMObjectIdentifiers.SM3WithSM2.getId())) {
            return SealX509Util.getAlgorithmName(SMObjectIdentifiers.SM3);

        } else if (oid.getId().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            return "SHA1";
        }
        return null;
    }

    /**
     * 获取印章签名摘要
     */
    @Override
    public byte[] getDigest() {
        // The stored data hash is returned as-is; it is not computed from the content.
        return gmSignature.getToSign().getDataHash().getBytes();
    }

    /**
     * 获取印章数据
     */
    @Override
    public byte[] getSeal() {
        try {
            // The embedded seal object is encoded again to bytes on each call; getSealB64 returns
            // Base64 of the same encoding.
            return gmSignature.getToSign().getEseal().getEncoded();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取印章数据BASE64
     */
    @Override
    public String getSealB64() {
        try {
            return new String(Base64.encode(gmSignature.getToSign().getEseal().getEncoded()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取印章颁发者名称
     */
    @Override
    public DN getSealIssuerName() {
        return null;
    }

    /**
     * 获取印章颁发者序列号
     */
    @Override
    public String getSealSerialNumber() {
        return null;
    }

    /**
     * 获取签名时间
     */
    @Override
    public Date getTime() {
        // The time info is a choice. A UTCTime is returned directly. A timestamp response yields
        // the generation time of its token. Any other choice, or a UTCTime whose parse fails,
        // gives null, because the second instanceof check does not match a UTCTime.
        Date time = null;
        if (this.timeInfo.getChoiceObj() instanceof ASN1UTCTime) {
            try {
                return ((ASN1UTCTime) this.timeInfo.getChoiceObj()).getDate();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (this.timeInfo.getChoiceObj() instanceof TimeStampResp) {
            TimeStampResp timeStampResp = (TimeStampResp) this.timeInfo.getChoiceObj();
            TimeStampResponse timeStampResponse;
            try {
                // The ASN.1 response is encoded and parsed again as a TimeStampResponse to reach
                // the token's TSTInfo; TSP or IO failures leave time null.
                timeStampResponse = new TimeStampResponse(timeStampResp.getEncoded());
                time = timeStampResponse.getTimeStampToken().getTimeStampInfo().getGenTime();
            } catch (TSPException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    /**
     * 获取时间戳
     */
    @Override
    public byte[] getTimeStamp() {
        // Only a timestamp response yields bytes here, namely its DER encoding; a plain UTCTime
        // choice returns null.
        if (this.timeInfo.getChoiceObj() instanceof TimeStampResp) {
            try {
                return this.timeInfo.getChoiceObj().getEncoded();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取时间戳BASE64
     */
    @Override
    public String getTimeStampB64() {
        // Base64 of the same encoding that getTimeStamp returns, with the same null cases.
        if (this.timeInfo.getChoiceObj() instanceof TimeStampResp) {
            try {
                return new String(Base64.encode(this.timeInfo.getChoiceObj().getEncoded()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取算法版本号
     */
    @Override
    public Integer getContentGenAlgVersion() {
        // Null when the optional INTEGER was absent or skipped; otherwise it is narrowed with
        // intValue.
        if (this.contentGenAlgVersion != null) {
            return contentGenAlgVersion.getValue().intValue();
        }
        return null;
    }

    /**
     * 获取开发商应用程序名称
     */
    @Override
    public String getAppInfoName() {
        // Both the app info container and its name component must be present; a missing one gives
        // null rather than an exception.
        if (this.appInfo != null && this.appInfo.getName() != null) {
            return this.appInfo.getName().getString();
        }
        return null;
    }

    /**
     * 获取开发商应用程序版本
     */
    @Override
    public String getAppInfoVersion() {
        if (this.appInfo != null && this.appInfo.getVersion() != null) {
            return this.appInfo.getVersion().getString();
        }
        return null;
    }

    /**
     * 获取文档名
     */
    @Override
    public String getDocName() {
        if (this.docName != null) {
            return this.docName.getString();
        }
        return null;
    }

    /**
     * 获取印章服务器IP地址
     */
    @Override
    public String getHostInfoIp() {
        // Like the app info getters, each host info getter null-checks the container and the
        // requested component separately.
        if (this.hostInfo != null && this.hostInfo.getIp() != null) {
            return this.hostInfo.getIp().getString();
        }
        return null;
    }

    /**
     * 获取印章服务器MAC地址
     */
    @Override
    public String getHostInfoMacAddress() {
        if (this.hostInfo != null && this.hostInfo.getMacAddress() != null) {
            return this.hostInfo.getMacAddress().getString();
        }
        return null;
    }

    /**
     * 获取印章服务器计算机名
     */
    @Override
    public String getHostInfoComputerName() {
        if (this.hostInfo != null && this.hostInfo.getComputerName() != null) {
            return this.hostInfo.getComputerName().getString();
        }
        return null;
    }

    /**
     * 获取签名时间显示格式
     */
    @Override
    public Integer getSignTimeShowFormat() {
        // Only the container is null-checked here and in the other sign time display getters, so
        // each component is read without its own check.
        if (this.signTimeShow != null) {
            return this.signTimeShow.getFormat().getValue().intValue();
        }
        return null;
    }

    /**
     * 获取签名时间显示字体名称
     */
    @Override
    public String getSignTimeFontName() {
        if (this.signTimeShow != null) {
            return this.signTimeShow.getFontName().getString();
        }
        return null;
    }

    /**
     * 获取签名时间显示字体大小
     */
    @Override
    public Integer getSignTimeFontSize() {
        if (this.signTimeShow != null) {
            return this.signTimeShow.getFontSize().getValue().intValue();
        }
        return null;
    }

    /**
     * 获取签名时间显示字体颜色
     */
    @Override
    public Integer getSignTimeColor() {
        if (this.signTimeShow != null) {
            return this.signTimeShow.getColor().getValue().intValue();
        }
        return null;
    }

    /**
     * 获取签名时间显示位置
     */
    @Override
    public String getSignTimePosition() {
        if (this.signTimeShow != null) {
            return this.signTimeShow.getPosition().getString();
        }
        return null;
    }

    /**
     * 获取印章软件版本信息类型
     */
    @Override
    public Integer getSealSoftVersionType(){
    	// Reads the software type INTEGER from the parsed version structure as an int; null when
    	// the attribute was absent or not parsed.
    	if(this.sealSoftVersion != null){
    		return this.sealSoftVersion.getSealSoftType().getValue().intValue();
    	}
    	return null;
    }

	/**
	 * 获取印章软件版本信息
	 */
	@Override
	public String getSealSoftVersion(){
    	if(this.sealSoftVersion != null){
    		return this.sealSoftVersion.getSealSoftVersion().getString();
    	}
    	return null;
    }

	@Override
	public byte[] getTbsSign() {
		try {
			// Encodes the whole to-sign structure again; it pairs with getSignedValue, which
			// returns the signature bytes.
			return gmSignature.getToSign().getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public byte[] getSignedValue() {
		// Returns the same bytes as getAuthSignature.
		try {
			return gmSignature.getSignature().getBytes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public SignTimeShow getSignTimeShow() {
		// Returns the parsed field itself, which is null when the attribute was absent or not
		// parsed.
		return signTimeShow;
	}

	@Override
	public Integer getSealAuthType() {
		return 0;
	}

	@Override
	public String getSealAuthDataSum() {
		return null;
	}

	@Override
	public byte[] getHandSignPic() {
		return null;
	}

	@Override
	public String getHandSignPicMD() {
		return null;
	}

	@Override
	public String getTextSignPic() {
		return null;
	}

	@Override
	public String getTextSignPicMD() {
		return null;
	}

}
