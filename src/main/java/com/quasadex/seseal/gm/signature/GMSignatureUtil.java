/*
 * Builds the DER-encoded electronic seal signature from the values held in a Signature object, and
 * hands parsing to GMSignaturePerser. Optional properties are each packed into a GMAttributes
 * object. That object is DER-encoded, Base64-encoded and stored as text in a GMTBSSign. The
 * GMTBSSign also gets the signer certificate, data hash, seal, algorithm OID, time info and
 * version. The DER bytes of that to-be-signed structure go to the IDoSign callback, and the result
 * is wrapped in a GMSESignature. Required values are checked in the order the structure is built,
 * so the first missing one stops the work with an Exception.
 */
package com.quasadex.seseal.gm.signature;

import com.quasadex.seseal.IDoSign;
import com.quasadex.seseal.ISESignatureUtil;
import com.quasadex.seseal.ISignatureParser;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.Signature;
import com.quasadex.seseal.gm.seal.asn1.GMSESeal;
import com.quasadex.seseal.gm.signature.asn1.GMAttributes;
import com.quasadex.seseal.gm.signature.asn1.GMSESignature;
import com.quasadex.seseal.gm.signature.asn1.GMTBSSign;
import com.quasadex.seseal.gm.signature.asn1.TimeInfo;
import com.quasadex.seseal.gm.signature.parse.GMSignaturePerser;
import com.quasadex.seseal.tx.signature.asn1.AppInfo;
import com.quasadex.seseal.tx.signature.asn1.HostInfo;
import com.quasadex.seseal.tx.signature.asn1.SealSoftVersion;
import com.quasadex.seseal.tx.signature.asn1.SignTimeShow;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSet;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org3.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 电子签名操作工具类
 *
 */
public class GMSignatureUtil  implements ISESignatureUtil {
	static {
        // Registering the provider when the class loads is what lets
        // CertificateFactory.getInstance("X.509", "BC") find the "BC" provider later; adding a
        // provider that is already installed does not add it twice.
        Security.addProvider(new BouncyCastleProvider());
    }

	@Override
	public Signature parseSignature(String signatureBase64) {
		// The Base64 text goes to GMSignaturePerser as is, and the resulting parser is wrapped in
		// a Signature.
		ISignatureParser parse = new GMSignaturePerser(signatureBase64);
		return new Signature(parse);
	}

	@Override
	public String SESignatureToBase64(Signature signature, IDoSign sign) throws Exception {
		// Only the signature argument is checked here; a null sign callback is first used when the
		// algorithm OID is looked up, and fails there with a NullPointerException.
		if (signature == null) {
			throw new Exception("signature is null");
		}

		/* Begin Generate property */
		GMAttributes gmAttributes = new GMAttributes();

		// ContentGenAlgVersion
		if (signature.getVersion() > 0) {
			// The version must be positive: it is written here as an INTEGER inside an OCTET
			// STRING and reused later as the TBS version, so zero or a negative value aborts
			// before any other property is built.
			AttributeTypeAndValue 
				contentGenAlgVersionAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.contentGenAlgVersion, 
						new DEROctetString(new ASN1Integer(signature.getVersion())));
			gmAttributes.setContentGenAlgVersion(contentGenAlgVersionAttr);
		} else {
			throw new Exception("Version is 0");
		}

		// App info is added only when both name and version are non-empty; if only one is given,
		// neither is written.
		if (signature.getAppName() != null && !signature.getAppName().isEmpty()
				&& signature.getAppVersion() != null && !signature.getAppVersion().isEmpty()) {
			AppInfo appInfo = new AppInfo();
			appInfo.setName(new DERUTF8String(signature.getAppName()));
			appInfo.setVersion(new DERUTF8String(signature.getAppVersion()));
			AttributeTypeAndValue
				appInfoAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.appInfo, 
						new DEROctetString(appInfo));
			gmAttributes.setAppInfo(appInfoAttr);
		}

		if (signature.getDocName() != null && !signature.getDocName().isEmpty()) {
			AttributeTypeAndValue
				docNameAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.docName, 
						new DEROctetString(new DERUTF8String(signature.getDocName())));
			gmAttributes.setDocName(docNameAttr);
		}
		
		boolean hostInfoState = false;
		HostInfo hostInfo = null;
		// HostInfo is created by the first present value among IP, MAC and computer name, and the
		// attribute is emitted only if at least one of the three was non-empty.
		if (signature.getHostIp() != null && !signature.getHostIp().isEmpty()) {
			if (!hostInfoState) {
				hostInfo = new HostInfo();
			}
			hostInfo.setIp(new DERIA5String(signature.getHostIp()));
		}
		if (signature.getHostMac() != null && !signature.getHostMac().isEmpty()) {
			if (hostInfo == null) {
				hostInfo = new HostInfo();
			}
			hostInfo.setMacAddress(new DERIA5String(signature.getHostMac()));
		}
		if (signature.getComputerName() != null && !signature.getComputerName().isEmpty()) {
			if (hostInfo == null) {
				hostInfo = new HostInfo();
			}
			hostInfo.setComputerName(new DERUTF8String(signature.getComputerName()));
		}
		if (hostInfo != null) {
			AttributeTypeAndValue
				hostInfoAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.hostInfo, 
						new DEROctetString(hostInfo));
			gmAttributes.setHostInfo(hostInfoAttr);
		}
		
		// Any one non-default display value brings in the whole SignTimeShow, with null strings
		// written as empty UTF8 strings; for example format 0 with font size 12 gives format 0,
		// font name "", size 12, color 0, position "".
		if (signature.getFormat() != 0 || signature.getFontName() != null || signature.getFontSize() != 0
				|| signature.getColor() != 0 || signature.getPosition() != null) {
			SignTimeShow signTimeShow = new SignTimeShow(new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getFormat()))), 
					new DERUTF8String(signature.getFontName() == null ? "" : signature.getFontName()), 
					new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getFontSize()))), 
					new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getColor()))), 
					new DERUTF8String(signature.getPosition() == null ? "" : signature.getPosition()));
			AttributeTypeAndValue
				signTimeShowAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.signTimeShow, 
						new DEROctetString(signTimeShow));
			gmAttributes.setSignTimeShow(signTimeShowAttr);
		}

		boolean softVersionState = false;
		SealSoftVersion sealSoftVersion = null;
		// The software-version attribute appears when the type is positive, the version text is
		// non-empty, or both.
		if (signature.getSoftVersionType() > 0) {
			if (!softVersionState) {
				sealSoftVersion = new SealSoftVersion();
			}
			sealSoftVersion.setSealSoftType(new ASN1Integer(signature.getSoftVersionType()));
		}
		if (signature.getSoftVersion() != null && !signature.getSoftVersion().isEmpty()) {
			if (sealSoftVersion == null) {
				sealSoftVersion = new SealSoftVersion();
			}
			sealSoftVersion.setSealSoftVersion(new DERUTF8String(signature.getSoftVersion()));
		}
		if (sealSoftVersion != null) {
			AttributeTypeAndValue
				sealSoftVersionAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.sealSoftVeriosnAttribute, 
						new DEROctetString(sealSoftVersion));
			gmAttributes.setSealSoftVersion(sealSoftVersionAttr);
		}

		// The thumbnail bytes go into the OCTET STRING unchanged; a null or zero-length array
		// leaves the attribute out.
		if (signature.getContent() != null && signature.getContent().length > 0) {
			AttributeTypeAndValue
				contentAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.content, 
						new DEROctetString(signature.getContent()));
			gmAttributes.setContent(contentAttr);
		}

        // 获得证书工厂对象
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		// Each list entry is Base64 text for one certificate. It is parsed by the "BC" factory, so
		// bad input throws a CertificateException. Its re-encoded DER SEQUENCE then goes into a
		// SET.
		if (signature.getCertificates() != null && signature.getCertificates().size() > 0) {
			ASN1EncodableVector certificatesVector = new ASN1EncodableVector();
			for (int index = 0; index < signature.getCertificates().size(); index++) {
				byte[] certByte = Base64.decode(signature.getCertificates().get(index).getBytes());
	            ByteArrayInputStream is = new ByteArrayInputStream(certByte);
	            BufferedInputStream bis = new BufferedInputStream(is);
	            certificatesVector.add(ASN1Sequence.getInstance(cf.generateCertificate(bis).getEncoded()));
	            is.close();
	            bis.close();
			}
			AttributeTypeAndValue
				certificatesAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.certificates, 
						new DEROctetString(new DERSet(certificatesVector)));
			gmAttributes.setCertificates(certificatesAttr);
		}
		
		// CRL entries follow the same steps as certificates, but are parsed with generateCRL and
		// cast to X509CRL before their DER encoding is taken.
		if (signature.getCrls() != null && signature.getCrls().size() > 0) {
			ASN1EncodableVector crlVector = new ASN1EncodableVector();
			for (int index = 0; index < signature.getCrls().size(); index++) {
				byte[] certByte = Base64.decode(signature.getCrls().get(index).getBytes());
	            ByteArrayInputStream is = new ByteArrayInputStream(certByte);
	            BufferedInputStream bis = new BufferedInputStream(is);
            	crlVector.add(ASN1Sequence.getInstance(((X509CRL) cf.generateCRL(bis)).getEncoded()));
	            is.close();
	            bis.close();
			}
			AttributeTypeAndValue
				crlAttr = new AttributeTypeAndValue(
						SealObjectIdentifiers.crls, 
						new DEROctetString(new DERSet(crlVector)));
			gmAttributes.setCrls(crlAttr);
		}
		/* End Generate property */
		
		GMTBSSign gmtbsSign = new GMTBSSign();
		// The signer certificate is required; it is parsed and stored as its DER encoding inside
		// an OCTET STRING, not as the Base64 text it arrived in.
		if (signature.getCert() != null && !signature.getCert().isEmpty()) {
			byte[] certByte = Base64.decode(signature.getCert().getBytes());
	        ByteArrayInputStream is = new ByteArrayInputStream(certByte);
	        BufferedInputStream bis = new BufferedInputStream(is);
	        Certificate x509cert = cf.generateCertificate(bis);
			gmtbsSign.setCert(new DEROctetString(x509cert.getEncoded()));
		} else {
			throw new Exception("Cert is null");
		}
		// Only null is rejected here; an empty hash array still produces an empty BIT STRING.
		if (signature.getDataHash() != null) {
			gmtbsSign.setDataHash(new DERBitString(signature.getDataHash()));
		} else {
			throw new Exception("DataHash is null");
		}

		// The seal is required. Its Base64 text is decoded and parsed by GMSESeal.getInstance
		// before it is placed in the TBS.
		if (signature.getSealBase64() != null && !signature.getSealBase64().isEmpty())  {
				gmtbsSign.setEseal(GMSESeal.getInstance(Base64.decode(signature.getSealBase64())));
			} else {
				throw new Exception("SealBase64 is null");
			}
		// The property set is embedded as Base64 text in an IA5String rather than as nested ASN.1,
		// so readers must Base64-decode it before parsing it as a GMAttributes SEQUENCE.
		gmtbsSign.setPropertyInfo(new DERIA5String(new String(Base64.encode(gmAttributes.getEncoded("DER")))));
		gmtbsSign.setSignatureAlgorithm(SealX509Util.getAlgorithmOID(sign.getSignAlgorithm()));
		TimeInfo timeInfo = null;
		// An explicit time info value takes precedence. Otherwise the Base64 timestamp text is
		// decoded and parsed as a TimeStampResp. With neither value present, an exception follows.
		if (signature.getTimeInfo() != null) {
			timeInfo = new TimeInfo(signature.getTimeInfo());
		} else {
			if (signature.getTimestamp() != null) {
				timeInfo = new TimeInfo(Base64.decode(signature.getTimestamp()));
			}
		}
		if (timeInfo == null) {
			throw new Exception("TimeInfo is null");
		}
		// Only the encoding of the chosen alternative (UTCTime or TimeStampResp) goes into the BIT
		// STRING, with no extra wrapper marking which one it is.
		gmtbsSign.setTimeInfo(new DERBitString(timeInfo.getChoiceObj().getEncoded()));
		gmtbsSign.setVersion(new ASN1Integer(signature.getVersion()));
		
		GMSESignature gmSignature = new GMSESignature();
		gmSignature.setToSign(gmtbsSign);
		// The signature covers the DER bytes of gmtbsSign as they stand at this point, so every
		// TBS field must already be set; changing one afterwards would make the signature no
		// longer match.
		gmSignature.setSignature(new DERBitString(sign.sign(gmtbsSign.getEncoded())));
		
		// The whole GMSESignature is returned as one Base64 string of its default encoding.
		return new String(Base64.encode(gmSignature.getEncoded()));
	}

	@Override
	public byte[] SESignatureToBytes(Signature signature, IDoSign sign) throws Exception {
		// The bytes come from Base64-decoding the string form, so they equal the encoding that
		// SESignatureToBase64 produced.
		String signatureString = SESignatureToBase64(signature, sign);
		return Base64.decode(signatureString);
	}

}
