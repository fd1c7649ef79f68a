/*
 * Reads a PKCS#7 SignedData blob, given as Base64 or DER, that carries an electronic seal
 * signature, and serves its parts through ISignatureParser getters. The constructor splits the
 * outer structure once into fields, and no later method changes them, so getters can be called in
 * any order. Most getters go through getSignerInfo, which picks the first SignerInfo, and then
 * through getAuthAttribute or getUnAuthAttribute, which find one attribute by OID and return its
 * first value as an octet string. Seal-specific attributes hold a further DER structure inside
 * that octet string, which each getter parses again with the matching ASN.1 class.
 */
package com.quasadex.seseal.pkcs7.parse;

import com.tellafen.pki.CertCodingException;
import com.tellafen.pki.CertParsingException;
import com.quasadex.seseal.DN;
import com.quasadex.seseal.DigestAlgorithmUtil;
import com.quasadex.seseal.ISignatureParser;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.tx.seal.asn1.SealData;
import com.quasadex.seseal.tx.signature.asn1.AppInfo;
import com.quasadex.seseal.tx.signature.asn1.HostInfo;
import com.quasadex.seseal.tx.signature.asn1.SealIssuerAndSerialNumber;
import com.quasadex.seseal.tx.signature.asn1.SealSoftVersion;
import com.quasadex.seseal.tx.signature.asn1.SignTimeShow;
import com.quasadex.seseal.verify.cert.HSCertParse;
import com.quasadex.tsp.TSParse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1GeneralizedTime;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1OctetString;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1Set;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.ASN1UTCTime;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSet;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.DLSequence;
import org3.bouncycastle.asn1.DLSet;
import org3.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org3.bouncycastle.asn1.tsp.TimeStampResp;
import org3.bouncycastle.jce.X509Principal;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.tsp.TSPException;
import org3.bouncycastle.util.encoders.Base64;

public class PKCS7SignatureParse implements ISignatureParser {
	static {
		// Runs once when the class loads, so the provider is registered before any instance looks
		// up a CertificateFactory by provider name.
		Security.addProvider(new BouncyCastleProvider());
	}
	private ASN1Sequence pkcs7Sequence;
	/**
	 * Never checked against the signedData OID; the constructor assumes the SignedData layout
	 * whatever this holds.
	 */
	private ASN1ObjectIdentifier contentType;// 内容类型OID
	/**
	 * Body inside the explicit [0] wrapper; the constructor reads it by position in SignedData
	 * order: version, digestAlgorithms, contentInfo, certificates, optional CRLs, signerInfos.
	 */
	private ASN1Sequence content;
	private ASN1Integer version;// 版本
	private ASN1Set digestAlgorithms;
	private ASN1Sequence contentInfo;
	/**
	 * Contents of the tagged certificates field; the constructor requires it at position 3 and
	 * does not check the tag number.
	 */
	private ASN1Sequence certificateChain;
	/**
	 * Null when the SignedData has no CRL field, in which case getCrls returns null.
	 */
	private ASN1Sequence crl;
	/**
	 * Only the first SignerInfo in this set is ever read.
	 */
	private ASN1Set signerInfo; // 签名信息
	
	/**
	 * Decodes the Base64 text and passes the DER bytes to the byte constructor, so both forms give
	 * the same parse.
	 */
	public PKCS7SignatureParse(String p7Signature) throws Exception {
		this(Base64.decode(p7Signature));
	}
	
	/**
	 * Parses eagerly: input that is not a sequence, or lacks the certificates field, throws here
	 * from getInstance or a cast rather than in a later getter.
	 */
	public PKCS7SignatureParse(byte[] p7Signature) {
		this.pkcs7Sequence = ASN1Sequence.getInstance(p7Signature);
		this.contentType = (ASN1ObjectIdentifier) this.pkcs7Sequence.getObjectAt(0);
		this.content = (ASN1Sequence) ASN1TaggedObject.getInstance(this.pkcs7Sequence.getObjectAt(1)).getObject();
		this.version = (ASN1Integer) this.content.getObjectAt(0);
		this.digestAlgorithms = (ASN1Set) this.content.getObjectAt(1);
		this.contentInfo = ASN1Sequence.getInstance(this.content.getObjectAt(2));
		this.certificateChain = (ASN1Sequence) ASN1TaggedObject.getInstance(this.content.getObjectAt(3)).getObject();
		// Position 4 is tagged only when a CRL field is present; for example, version, digests,
		// contentInfo, [0] certificates and signerInfos make five elements, so index 4 is the
		// signer set and crl stays null, while an added [1] CRL field makes six elements and moves
		// the signer set to index 5.
		if (this.content.getObjectAt(4) instanceof ASN1TaggedObject) {
			this.crl = (ASN1Sequence) ASN1TaggedObject.getInstance(this.content.getObjectAt(4)).getObject();
			this.signerInfo = (ASN1Set) this.content.getObjectAt(5);
		} else {
			this.crl = null;
			this.signerInfo = (ASN1Set) this.content.getObjectAt(4);
		}
	}
	
	public Integer getVersion() {
		// intValue keeps only the low 32 bits of a larger version number.
		return this.version.getValue().intValue();
	}
	
	/**
	 * Returns embedded data only for id-data content whose optional explicit [0] value is present;
	 * a detached signature, whose contentInfo holds just the OID, and any other content type both
	 * give null.
	 */
	public byte[] getContent() {
		Enumeration<?> enume = this.contentInfo.getObjects();
		if (ASN1ObjectIdentifier.getInstance(enume.nextElement()).getId().equals(PKCSObjectIdentifiers.data.getId())) {
			if (enume.hasMoreElements()) {
				ASN1Primitive obj = (ASN1Primitive) enume.nextElement();
				return DEROctetString.getInstance(ASN1TaggedObject.getInstance(obj).getObject()).getOctets();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public String[] getCertificates() {
		ASN1Sequence seq = this.certificateChain;
		if (seq == null) {
			return null;
		}
		// The whole field is first tried as one X.509 certificate, which succeeds when its
		// encoding is itself a single certificate; the parsed certificate serves only as this
		// test, and the returned string is built from the field.
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(seq.getEncoded());
			BufferedInputStream bis = new BufferedInputStream(is);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC3");
			X509Certificate certificate = (X509Certificate) cf.generateCertificate(bis);
			is.close();
			bis.close();
			return new String[] { new String(Base64.encode(seq.toASN1Primitive().getEncoded())) };
		} catch (Exception e) {
			// not a single certificate: encode each entry separately
		}
		// Otherwise each element is encoded on its own and joined with semicolons, which never
		// occur in Base64 output; for certificates A and B the text is "A;B;", and split drops the
		// trailing empty entry, giving [A, B]. An empty field yields one empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < seq.size(); i++) {
			try {
				sb.append(new String(Base64.encode(seq.getObjectAt(i).toASN1Primitive().getEncoded())));
				sb.append(";");
			} catch (IOException e1) {
				// An element that fails to encode is printed and skipped, so the array can be
				// shorter than the field.
				e1.printStackTrace();
			}
		}
		return sb.toString().split(";");
	}
	
	/**
	 * Same single-then-per-element strategy as getCertificates, applied to the CRL field and
	 * probing with generateCRL.
	 */
	public String[] getCrls() {
		ASN1Sequence seq = this.crl;
		if (seq == null) {
			return null;
		}
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(seq.getEncoded());
			BufferedInputStream bis = new BufferedInputStream(is);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC3");
			X509CRL crl = (X509CRL) cf.generateCRL(bis);
			is.close();
			bis.close();
			return new String[] { new String(Base64.encode(seq.toASN1Primitive().getEncoded())) };
		} catch (Exception e) {
			// not a single CRL: encode each entry separately
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < seq.size(); i++) {
			try {
				sb.append(new String(Base64.encode(seq.getObjectAt(i).toASN1Primitive().getEncoded())));
				sb.append(";");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return sb.toString().split(";");
	}
	
	/**
	 * The DN comes from the issuer half of the first SignerInfo's issuerAndSerialNumber, so it
	 * names the certificate's issuer, not its subject.
	 */
	public DN getSignCertDN() {
		X509Principal issuer = null;
		ASN1Sequence signerInfo_0 = ASN1Sequence.getInstance(ASN1Set.getInstance(this.signerInfo).getObjectAt(0));// signerInfo第一个
		ASN1Sequence issuerAndSerialNumber = ASN1Sequence.getInstance(signerInfo_0.getObjectAt(1));
		try {
			issuer = new X509Principal(issuerAndSerialNumber.getObjectAt(0).toASN1Primitive().getEncoded());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new DN(issuer.toString());
	}
	
	/**
	 * Positions inside the returned SignerInfo: 1 signer identifier, 2 digest algorithm, 3 [0]
	 * authenticated attributes, 4 signature algorithm, 5 signature value, 6 optional [1]
	 * unauthenticated attributes.
	 */
	private ASN1Sequence getSignerInfo() {
		return ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Set.getInstance(this.signerInfo).getObjectAt(0)));// signerInfo第一个
	}
	
	/**
	 * The serial number is returned in decimal exactly as BigInteger prints it, with no length
	 * limit.
	 */
	public String getSignCertSN() {
		ASN1Sequence signerInfo_0 = ASN1Sequence.getInstance(ASN1Set.getInstance(this.signerInfo).getObjectAt(0));// signerInfo第一个
		ASN1Sequence issuerAndSerialNumber = ASN1Sequence.getInstance(signerInfo_0.getObjectAt(1));
		BigInteger serialNumber = ((ASN1Integer) issuerAndSerialNumber.getObjectAt(1)).getValue();
		return serialNumber.toString();
	}
	
	/**
	 * Parses the string from getSignCert with HSCertParse; a parsing or coding failure is printed
	 * and gives null.
	 */
	public Date getSignCertNotAfter() {
		String signCert = getSignCert();
		try {
			HSCertParse cert = new HSCertParse(signCert);
			return cert.getNotAfter();
		} catch (CertParsingException e) {
			e.printStackTrace();
		} catch (CertCodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes the first string from getCertificates, which is the whole field when it parsed as one
	 * certificate; no matching against getSignCertSN is done here.
	 */
	public String getSignCert() {
		return getCertificates()[0];
	}

	/**
	 * Maps the OID of the signature AlgorithmIdentifier at index 4 to a name through SealX509Util.
	 */
	public String getAuthSignAlg() {
		return SealX509Util.getAlgorithmName(ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(getSignerInfo().getObjectAt(4)).getObjectAt(0)));
	}
	
	/**
	 * Reads the same index-5 signature value as getSignedValue.
	 */
	public byte[] getAuthSignature() {		
		return DEROctetString.getInstance(getSignerInfo().getObjectAt(5)).getOctets();
	}
	
	/**
	 * Replaces the [0] tag of the authenticated attributes with a SET tag, because PKCS#7 signs
	 * those attributes encoded as a SET OF; DLSet keeps the elements in the order received,
	 * whereas a DER set would sort them and could change the signed bytes.
	 */
	public byte[] getTbsSign() {
		DLSequence dlSequence = (DLSequence) ASN1TaggedObject.getInstance(
				getSignerInfo().getObjectAt(3)).getObject();
		DLSet derSet = new DLSet(dlSequence.toArray());
	    try {
	    	byte[] tbsSign = derSet.getEncoded();
	    	return tbsSign;
	    } catch (IOException e) {
			e.printStackTrace();
			return null;
	    }
	}

	public byte[] getSignedValue() {		
		return DEROctetString.getInstance(getSignerInfo().getObjectAt(5)).getOctets();
	}
	

	/**
	 * Index 2 is the digest AlgorithmIdentifier; its first element is the OID that
	 * DigestAlgorithmUtil maps to a name.
	 */
	public String getDigestAlgorithm() {
		return DigestAlgorithmUtil.getAlgorithmName(ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(getSignerInfo().getObjectAt(2)).getObjectAt(0)));
	}
	
	public byte[] getDigest() {
		// Requires the messageDigest attribute: if it is absent, getAuthAttribute returns null and
		// getOctets throws.
		return getAuthAttribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest).getOctets();
	}
	
	/**
	 * The octets hold a DER SealData that is parsed into SealData and encoded again; getSealB64
	 * instead encodes the parsed sequence without going through SealData.
	 */
	public byte[] getSeal() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.seal);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SealData seal = SealData.getInstance(seq);
			try {
				return seal.getEncoded();
			} catch (IOException e) {
				return null;
			}
		}
	}
	
	public String getSealB64() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.seal);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			try {
				return new String(Base64.encode(seq.getEncoded()));
			} catch (IOException e) {
				return null;
			}
		}
	}
	
	/**
	 * Each element of handSignInfo is a sequence whose first item is an (OID, value) pair, one
	 * level deeper than in textSignInfo; the first pair tagged handSignPic supplies the picture
	 * bytes.
	 */
	public byte[] getHandSignPic() {
		ASN1OctetString oct = getAuthAttribute(SealObjectIdentifiers.handSignInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			Enumeration<?> enume = seq.getObjects();
			while (enume.hasMoreElements()) {
				ASN1Sequence seq1 = ((ASN1Sequence) ((ASN1Sequence) enume.nextElement()).getObjectAt(0));
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq1.getObjectAt(0);
				if (oid.equals(SealObjectIdentifiers.handSignPic)) {
					return ((ASN1OctetString) seq1.getObjectAt(1)).getOctets();
				}
			}
			return null;
		}
	}
	
	/**
	 * Same walk as getHandSignPic, but the handSignPicMD value is read as a set and returned as
	 * its text rendering, not as bytes.
	 */
	public String getHandSignPicMD() {
		ASN1OctetString oct = getAuthAttribute(SealObjectIdentifiers.handSignInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			Enumeration<?> enume = seq.getObjects();
			while (enume.hasMoreElements()) {
				ASN1Sequence seq1 = ((ASN1Sequence) ((ASN1Sequence) enume.nextElement()).getObjectAt(0));
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq1.getObjectAt(0);
				if (oid.equals(SealObjectIdentifiers.handSignPicMD)) {
					return DERSet.getInstance(seq1.getObjectAt(1)).toString();
				}
			}
			return null;
		}
	}

	/**
	 * Unwraps the timeStamp attribute into a TimeStampResp and returns its DER encoding;
	 * getTimeStampB64 returns the same bytes in Base64.
	 */
	public byte[] getTimeStamp() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.timeStamp);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			TimeStampResp ts = TimeStampResp.getInstance(seq);
			if (ts != null) {
				try {
					return ts.getEncoded();
				} catch (IOException e) {
					return null;
				}
			}
			return null;
		}
	}
	
	public String getTimeStampB64() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.timeStamp);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			TimeStampResp ts = TimeStampResp.getInstance(seq);
			if (ts != null) {
				try {
					return new String(Base64.encode(ts.getEncoded()));
				} catch (IOException e) {
					return null;
				}
			}
			return null;
		}
	}

	/**
	 * Prefers the serial inside a full seal attribute and otherwise reads the
	 * sealIssuerAndSerialNumber attribute, which must then be present. longValue keeps only the
	 * low 64 bits before the decimal conversion.
	 */
	public String getSealSerialNumber() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.seal);
		if (oct == null) {
			ASN1Sequence seq = ASN1Sequence.getInstance(getAuthAttribute(SealObjectIdentifiers.sealIssuerAndSerialNumber).getOctets());
			SealIssuerAndSerialNumber seal = SealIssuerAndSerialNumber.getInstance(seq);
			return seal.getSerialNumber().getValue().longValue() + "";
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SealData seal = SealData.getInstance(seq);
			return seal.getTbsSealData().getSealSerialNumber().getValue().longValue() + "";
		}
	}

	/**
	 * Reads the unauthenticated attributes, so this and the other SignTime getters return null
	 * when the signer info has none or when its attribute is not signTimeShow.
	 */
	public SignTimeShow getSignTimeShow() {
		DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
			if (signTimeShow != null) {
				return signTimeShow;
			}
			return null;
		}	
	}
	
	public String getSignTimePosition() {
		DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
			if (signTimeShow != null) {
				return signTimeShow.getPosition().getString();
			}
			return null;
		}	
	}
	
	public Integer getContentGenAlgVersion() {
		return  null;
	}
	
	public String getAppInfoName() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.appInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			AppInfo appInfo = AppInfo.getInstance(seq);
			if (appInfo != null) {
				return appInfo.getName().getString();
			}
			return null;
		}	
	}
	
	public String getAppInfoVersion() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.appInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			AppInfo appInfo = AppInfo.getInstance(seq);
			if (appInfo != null) {
				return appInfo.getVersion().getString();
			}
			return null;
		}	
	}
	
	/**
	 * The attribute octets hold the DER encoding of a UTF8String, decoded here into a Java string.
	 */
	public String getDocName() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.docName);
		if (oct == null) {
			return null;
		} else {
			DERUTF8String docName = DERUTF8String.getInstance(oct.getOctets());
			if (docName != null) {
				return docName.getString();
			}
			return null;
		}	
	}
	
	/**
	 * Returns 0, not null, when authDataType is missing; otherwise the octets hold a DER INTEGER
	 * narrowed to int.
	 */
	public Integer getSealAuthType() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.authDataType);
		if (oct == null) {
			return 0;
		} else {
			ASN1Integer seq = ASN1Integer.getInstance(oct.getOctets());
			return seq.getValue().intValue();
		}
	}
	
	/**
	 * A missing attribute gives an empty string, unlike most getters here, which give null.
	 */
	public String getSealAuthDataSum() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.authDataSum);
		if (oct == null) {
			return "";
		} else {
			DERUTF8String docName = DERUTF8String.getInstance(oct.getOctets());
			return docName.getString();
		}
	}
	
	/**
	 * Each HostInfo getter parses the attribute again, so reading all three fields decodes it
	 * three times.
	 */
	public String getHostInfoIp() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.hostInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			HostInfo hostInfo = HostInfo.getInstance(seq);
			if (hostInfo != null) {
				return hostInfo.getIp().getString();
			}
			return null;
		}	
	}
	
	public String getHostInfoMacAddress() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.hostInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			HostInfo hostInfo = HostInfo.getInstance(seq);
			if (hostInfo != null) {
				return hostInfo.getMacAddress().getString();
			}
			return null;
		}	
	}
	
	public String getHostInfoComputerName() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.hostInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			HostInfo hostInfo = HostInfo.getInstance(seq);
			if (hostInfo != null) {
				return hostInfo.getComputerName().getString();
			}
			return null;
		}	
	}
	
	public Integer getSignTimeShowFormat() {
		DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
			if (signTimeShow != null) {
				return signTimeShow.getFormat().getValue().intValue();
			}
			return null;
		}	
	}
	
	public String getSignTimeFontName() {
		DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
			if (signTimeShow != null) {
				return signTimeShow.getFontName().getString();
			}
			return null;
		}	
	}
	
	public Integer getSignTimeFontSize() {
		DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
			if (signTimeShow != null) {
				return signTimeShow.getFontSize().getValue().intValue();
			}
			return null;
		}	
	}
	
	public Integer getSignTimeColor() {
		DEROctetString oct = getUnAuthAttribute(SealObjectIdentifiers.signTimeShow);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SignTimeShow signTimeShow = SignTimeShow.getInstance(seq);
			if (signTimeShow != null) {
				return signTimeShow.getColor().getValue().intValue();
			}
			return null;
		}	
	}
	
	/**
	 * Both seal software getters read the sealSoftVeriosnAttribute OID and parse its octets as
	 * SealSoftVersion.
	 */
	public Integer getSealSoftVersionType() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealSoftVeriosnAttribute);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SealSoftVersion sealSoftVersion = SealSoftVersion.getInstance(seq);
			if (sealSoftVersion != null) {
				return sealSoftVersion.getSealSoftType().getValue().intValue();
			}
			return null;
		}	
	}
	
	public String getSealSoftVersion() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.sealSoftVeriosnAttribute);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SealSoftVersion sealSoftVersion = SealSoftVersion.getInstance(seq);
			if (sealSoftVersion != null) {
				return sealSoftVersion.getSealSoftVersion().getString();
			}
			return null;
		}	
	}
	

	
	/**
	 * Here each element of textSignInfo is itself an (OID, value) pair, and the value is returned
	 * as the set's text rendering.
	 */
	public String getTextSignPic() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.textSignInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			Enumeration<?> enume = seq.getObjects();
			
			while (enume.hasMoreElements()) {
				ASN1Sequence seq1 = ((ASN1Sequence) enume.nextElement());
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq1.getObjectAt(0);
				if (oid.equals(SealObjectIdentifiers.textSignPic)) {
					return DERSet.getInstance(seq1.getObjectAt(1)).toString();
				}
			}
			return null;
		}
	}
	
	public String getTextSignPicMD() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.textSignInfo);
		if (oct == null) {
			return null;
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			Enumeration<?> enume = seq.getObjects();
			
			while (enume.hasMoreElements()) {
				ASN1Sequence seq1 = ((ASN1Sequence) enume.nextElement());
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq1.getObjectAt(0);
				if (oid.equals(SealObjectIdentifiers.textSignPicMD)) {
					return DERSet.getInstance(seq1.getObjectAt(1)).toString();
				}
			}
			return null;
		}
	}

	/**
	 * Uses the same two sources as getSealSerialNumber: the issuer from the full seal when
	 * present, else from sealIssuerAndSerialNumber.
	 */
	public DN getSealIssuerName() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.seal);
		if (oct == null) {
			ASN1Sequence seq = ASN1Sequence.getInstance(getAuthAttribute(SealObjectIdentifiers.sealIssuerAndSerialNumber).getOctets());
			SealIssuerAndSerialNumber seal = SealIssuerAndSerialNumber.getInstance(seq);
			return new DN(seal.getIssuer());
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(oct.getOctets());
			SealData seal = SealData.getInstance(seq);
			return new DN(seal.getTbsSealData().getSealIssuer());
		}
	}

	public Date getTime() {
		DEROctetString oct = getAuthAttribute(SealObjectIdentifiers.time);
		if (oct != null) {
			// The attribute may hold GeneralizedTime or UTCTime. GeneralizedTime is tried first
			// and any exception switches to UTCTime, whose ParseException leaves the result null.
			try {
				ASN1GeneralizedTime time = ASN1GeneralizedTime.getInstance(oct.getOctets());
				return time.getDate();
			} catch (Exception e) {
				ASN1UTCTime time = ASN1UTCTime.getInstance(oct.getOctets());
				Date date = null;
				try {
					date = time.getDate();
				} catch (ParseException e1) {
				}
				return date;
			}
		} else {
			// With no time attribute, the Base64 time stamp is parsed by TSParse and its
			// generation time returned; a TSPException or IOException is printed and gives null.
			String tsBase64 = getTimeStampB64();
			TSParse tsp = null;
			try {
				tsp = new TSParse(tsBase64);
			} catch (TSPException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return tsp == null ? null : tsp.getGenTime();
		}
	}
	
	/**
	 * Scans the [0] authenticated attributes in order. The first attribute with the given OID wins
	 * and only the first value in its set is returned; that value must be an OCTET STRING or the
	 * cast throws. No match gives null.
	 */
	private DEROctetString getAuthAttribute(ASN1ObjectIdentifier objectIdentifier) {
		ASN1Sequence authenticatedAttribute = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(getSignerInfo().getObjectAt(3)).getObject());
		Enumeration<?> enume = authenticatedAttribute.getObjects();
		while (enume.hasMoreElements()) {
			ASN1Sequence attribute = ((ASN1Sequence) enume.nextElement());
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) attribute.getObjectAt(0);
			if (oid.equals(objectIdentifier)) {
				return (DEROctetString) DERSet.getInstance(attribute.getObjectAt(1)).getObjectAt(0);
			}
		}
		return null;
	}
	
	/**
	 * Treats the [1] content as a single (type, values) attribute and returns its first value.
	 * Absence, a different type, or any parse or cast failure yields null rather than an exception.
	 */
	private DEROctetString getUnAuthAttribute(ASN1ObjectIdentifier objectIdentifier) {
		try {
			// Index 6 exists only when the signer info carries unauthenticated attributes;
			// otherwise getObjectAt throws and the catch turns that into null.
			ASN1Sequence unAuthenticatedAttribute = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(getSignerInfo().getObjectAt(6)).getObject());
			if (!objectIdentifier.equals(unAuthenticatedAttribute.getObjectAt(0))) {
				return null;
			}
			return (DEROctetString) DERSet.getInstance(unAuthenticatedAttribute.getObjectAt(1)).getObjectAt(0);
		} catch (Exception e) {
			return null;
		}
	}

}
