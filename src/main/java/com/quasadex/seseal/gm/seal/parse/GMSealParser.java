/*
 * Decodes a DER-encoded seal once in the constructor and keeps its seal info, sign info, header,
 * property and picture parts for the ISealParser getters. Many getters read optional values from
 * the extDatas extensions. Each does the same lookup: unwrap Extensions, find the extension by
 * OID, take its octet string, then decode the ASN.1 inside it. The certificate getters rely on
 * sealMakerCert, which is built from signInfo's certificate with the provider registered in the
 * static block. When that build fails the field stays null and those getters return null.
 * getTBSign re-encodes the signed content so it can be checked against getSignedData.
 */
package com.quasadex.seseal.gm.seal.parse;

import com.tellafen.pki.Cert;
import com.tellafen.pki.CertParse;
import com.quasadex.seseal.DN;
import com.quasadex.seseal.DigestAlgorithmUtil;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.tx.seal.asn1.SealCertBinding;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX509Name;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.gm.seal.asn1.GMHeader;
import com.quasadex.seseal.gm.seal.asn1.GMPictrueInfo;
import com.quasadex.seseal.gm.seal.asn1.GMPropertyInfo;
import com.quasadex.seseal.gm.seal.asn1.GMSESeal;
import com.quasadex.seseal.gm.seal.asn1.GMSealInfo;
import com.quasadex.seseal.gm.seal.asn1.GMSignInfo;
import com.quasadex.seseal.tx.seal.asn1.SealExtension;
import com.quasadex.seseal.verify.VerifyException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1OctetString;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x509.Extension;
import org3.bouncycastle.asn1.x509.Extensions;
import org3.bouncycastle.asn1.x509.X509Name;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

public class GMSealParser implements ISealParser {
	static {
		// Registers the provider at class load so the "BC" lookups in the constructor and getCert
		// can find it. Repeat registrations of an installed provider are ignored by
		// Security.addProvider.
		Security.addProvider(new BouncyCastleProvider());
	}

	private int sealFormatType = 1; // 1 表示国密印章
	private GMSealInfo sealInfo ;
	private GMSignInfo signInfo ;
	private GMHeader header;
	private GMPropertyInfo property;
	private GMPictrueInfo pictrue;
	/**
	 * Stays null when the constructor cannot decode the certificate. Each getSealIssuerCertInfo
	 * getter and getSealMakerCert checks for null before use.
	 */
	private Certificate sealMakerCert;
	
	/**
	 * Set only by the String constructor, so getSealBase64 returns null for a parser built from
	 * raw bytes.
	 */
	private String sealBase64 ;
	
	/**
	 * Certificate errors are printed, not rethrown, so construction still succeeds with
	 * sealMakerCert left null. The seal parts are read without null checks, so later getters
	 * assume they are present.
	 */
	public GMSealParser(byte[] sealBytes){
		GMSESeal seal = GMSESeal.getInstance(sealBytes);
		sealInfo = seal.getSealInfo();
		signInfo = seal.getSignInfo();
		header = sealInfo.getHeader();
		property = sealInfo.getProperty();
		pictrue = sealInfo.getPicture();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			sealMakerCert = cf.generateCertificate(signInfo.getCert().getOctetStream());
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}
	
	public GMSealParser(String base64){
		this(Base64.decode(base64));
		// Assigned after the delegating call because this(...) must come first. It is only reached
		// if decoding the bytes did not throw.
		sealBase64 = base64;
	}
	
	@Override
	public int getSealFormatType() {
		return sealFormatType;
	}

	@Override
	public int getVersion() {
		return header.getVersion().getValue().intValue();
	}

	@Override
	public String getSerialNumber() {
		return sealInfo.getEsID().toString();
	}

	@Override
	public String getSignatureAlgorithm() {
		// Version 1 seals, as read from the sealVersion extension, name the algorithm through
		// DigestAlgorithmUtil. Every other value, including 0 when the extension is absent, goes
		// through SealX509Util.
		if (getSealVersion() == 1) {
			return DigestAlgorithmUtil.getAlgorithmName(ASN1ObjectIdentifier.getInstance(signInfo.getSignatureAlgorithm()));
		}
		return SealX509Util.getAlgorithmName(ASN1ObjectIdentifier.getInstance(signInfo.getSignatureAlgorithm()));
	}

	@Override
	public int getSealVersion() {
		// The extension value is an octet string that wraps a DER INTEGER. The method returns 0
		// when extDatas or the extension is missing, so 0 also means "no version recorded".
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas != null){
			Extensions extensions = Extensions.getInstance(extDatas.getObject());
			Extension extension = extensions.getExtension(SealObjectIdentifiers.sealVeriosn);
			if(extension != null) {
				DEROctetString octetString = (DEROctetString) extension.getExtnValue();
				ASN1Integer integer = ASN1Integer.getInstance(octetString.getOctets());
				try {
					return integer.getValue().intValue();
				}catch (Exception e){
					e.printStackTrace();
					return 0;
				}
			}
		}
		return 0;
	}
	
	@Override
	public int getSealType() {
		// The stored type is shifted down by one before it is returned. For example, a stored 1
		// yields 0 and a stored 2 yields 1.
		return property.getType().getValue().intValue() - 1;
	}

	@Override
	public String getSealIdentifier() {
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas == null){
			return null;
		}
		Extensions extensions = Extensions.getInstance(extDatas.getObject());
		Extension extension = extensions.getExtension(SealObjectIdentifiers.sealIdentifier);
		if(extension != null) {
			DEROctetString octetString = (DEROctetString) extension.getExtnValue();
			// The octets hold a DER UTF8String, which is decoded to plain text. The method returns
			// null when there are no extensions or no identifier extension.
			DERUTF8String utf8String = DERUTF8String.getInstance(octetString.getOctets());
			return utf8String.getString();
		}
		return null;
	}
	
	@Override
	public String getSealName() {
		return sealInfo.getProperty().getName().toString();
	}

	@Override
	public DN getSealIssuer() {
		
		// The issuer, user and holder getters share one pattern. The octet string holds a DER
		// X500Name that is wrapped in a DN, and the result is null when it is absent.
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas != null){
			Extensions extensions = Extensions.getInstance(extDatas.getObject());
			Extension extension = extensions.getExtension(SealObjectIdentifiers.sealIssuer);
			if(extension != null){
				ASN1OctetString octetString = DEROctetString.getInstance(extension.getExtnValue());
				return new DN(X500Name.getInstance(octetString.getOctets()));
			}
		}
		
		return  null;
	}

	@Override
	public DN getSealUser() {
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas != null){
			Extensions extensions = Extensions.getInstance(extDatas.getObject());
			Extension extension = extensions.getExtension(SealObjectIdentifiers.sealUser);
			if(extension != null) {
				ASN1OctetString octetString = DEROctetString.getInstance(extension.getExtnValue());
				return new DN(X500Name.getInstance(octetString.getOctets()));
			}
		}
		return  null;
	}

	@Override
	public DN getSealHolder() {
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas != null){
			Extensions extensions = Extensions.getInstance(extDatas.getObject());
			Extension extension = extensions.getExtension(SealObjectIdentifiers.sealHolder);
			if(extension != null) {
				ASN1OctetString octetString = DEROctetString.getInstance(extension.getExtnValue());
				DN dn = new DN(X500Name.getInstance(octetString.getOctets()));
				return dn;
			}
		}
		
		return  null ;
	}

	@Override
	public int getCertBindingType() {
		// Returns 0 both when extDatas is missing and when the certBinding extension is missing.
		// Callers therefore cannot tell these two cases from a stored type of 0.
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas != null){
			Extensions extensions = Extensions.getInstance(extDatas.getObject());
			Extension extension = extensions.getExtension(SealObjectIdentifiers.certBinding);
			if(extension == null) {
				return 0;
			}
			ASN1OctetString octetString = DEROctetString.getInstance(extension.getExtnValue());
			SealCertBinding certBinding = SealCertBinding.getInstance(octetString.getOctets());
			return certBinding.getCertBindingType().getValue().intValue();
		}
		
		return 0;
	}

	@Override
	public String getCertBindingName() {
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas != null) {
			Extensions extensions = Extensions.getInstance(extDatas.getObject());
			Extension extension = extensions.getExtension(SealObjectIdentifiers.certBinding);
			if(extension == null) {
				return null;
			}
			ASN1OctetString octetString = DEROctetString.getInstance(extension.getExtnValue());
			SealCertBinding certBinding = SealCertBinding.getInstance(octetString.getOctets());
			byte[] bindingValue = certBinding.getCertBindingValue().getOctets();
			// The binding value is itself a sequence. When its first element is an OID, the
			// binding is a single attribute whose type is named here.
			ASN1Sequence seq = ASN1Sequence.getInstance(bindingValue);
			if (!(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
				return null; // type 3: the value is a whole name, not one attribute
			}
			
			// The OID is mapped to its short symbol through DefaultSymbols. An OID not in that
			// table is returned in dotted form instead.
			Object obj = SealX509Name.DefaultSymbols.get((ASN1ObjectIdentifier)seq.getObjectAt(0));
			if (obj == null) {
				String oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
				return oid;
			}else{
				return SealX509Name.DefaultSymbols.get((ASN1ObjectIdentifier)seq.getObjectAt(0)).toString();
			}
		} else {
			return null;
		}
	}

	@Override
	public String getCertBindingValue() {
		ASN1TaggedObject extDatas = sealInfo.getExtDatas();
		if(extDatas != null){
			Extensions extensions = Extensions.getInstance(extDatas.getObject());
			Extension extension = extensions.getExtension(SealObjectIdentifiers.certBinding);
			if(extension == null) {
				return null;
			}
			ASN1OctetString octetString = DEROctetString.getInstance(extension.getExtnValue());
			SealCertBinding certBinding = SealCertBinding.getInstance(octetString.getOctets());
			byte[] bindingValue = certBinding.getCertBindingValue().getOctets();
			
			// The result is chosen by binding type. Type 1 returns the attribute's value as text.
			// Type 2 returns the SealExtension's value as text. Type 3 renders the whole name
			// through X509Name.
			if (certBinding.getCertBindingType().getValue().intValue() == 1) {
				return new String(AttributeTypeAndValue.getInstance(ASN1Sequence.getInstance(bindingValue)).getValue().toASN1Primitive().toString());
			} else if (certBinding.getCertBindingType().getValue().intValue() == 2) {
				return new String(SealExtension.getInstance(ASN1Sequence.getInstance(bindingValue)).getExtValue().toASN1Primitive() .toString());
			} else if (certBinding.getCertBindingType().getValue().intValue() == 3) {
				X500Name subjectName = X500Name.getInstance(ASN1Sequence.getInstance(bindingValue));
				X509Name subjectName509 = X509Name.getInstance(subjectName);
				return subjectName509.toString();
			} else {
				// Any other type treats the SealExtension value as an octet string and skips its
				// first two bytes. For example, 10 octets yield a string built from bytes 2 to 9
				// using the platform default charset.
				DEROctetString extent = (DEROctetString) DEROctetString.getInstance(SealExtension.getInstance(ASN1Sequence.getInstance(bindingValue)).getExtValue());
				return new String(extent.getOctets(), 2, extent.getOctets().length - 2);
			}
		}
		
		return null;
	}

	@Override
	public Date getIssuerTime() {
		try {
			// A ParseException from converting the stored date turns into a null result, not an
			// exception. The same holds for the start and expiry times.
			return property.getCreateDate().getDate();
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Date getSealStartTime() {
		try {
			return property.getValidStart().getDate();
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Date getSealExpiryTime() {
		try {
			return property.getValidEnd().getDate();
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getSealPicWidth() {
		return pictrue.getWidth().getValue().intValue();
	}

	@Override
	public int getSealPicHeight() {
		return pictrue.getHeight().getValue().intValue();
	}

	@Override
	public String getSealPicType() {
		return pictrue.getType().toString();
	}

	@Override
	public byte[] getSealPic() {
		try {
			// Any failure while reading the picture data is printed and returns null.
			return pictrue.getData().getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	
	/**
	 * 从证书的主题中获取公用名，组织，单位名称
	 */
	@Override
	public DN getSealIssuerCertInfoDN() {

		if (sealMakerCert != null) {
			try {
				// The maker certificate is re-encoded and wrapped in CertParse so that its subject
				// attributes can be read by name.
				CertParse parse = new CertParse(new Cert(sealMakerCert.getEncoded()),"BC");

				// The DN is built from the certificate's CN, OU and O values, with C fixed to CN
				// whatever the certificate holds.
				String subject = "CN=" + parse.getSubject("CN") + ",OU=" + parse.getSubject("OU") + ", O=" + parse.getSubject("O") + ", C=CN";
				
				return new DN(subject);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * 从证书中取出序列号
	 */
	@Override
	public String getSealIssuerCertInfoSN() {
		if (sealMakerCert != null) {
			try {
				CertParse parse = new CertParse(new Cert(sealMakerCert.getEncoded()),"BC");
				// Returns the serial number of the maker certificate carried in signInfo, not of
				// the certificate in the seal's property list.
				return parse.getSerialNumber().toString();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 * 从证书中获取失效时间
	 */
	@Override
	public Date getSealIssuerCertInfoNotAfter() {
		if (sealMakerCert != null) {
			try {
				CertParse parse = new CertParse(new Cert(sealMakerCert.getEncoded()),"BC");
				return parse.getNotAfter();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	@Override
	public byte[] getTBSign() {
		
		// The order of sealInfo, then certificate, then algorithm fixes the DER bytes. Reordering
		// or dropping a field changes the encoding that the signature is checked against.
		ASN1EncodableVector fields = new ASN1EncodableVector();
		
		fields.add(sealInfo);
		fields.add(signInfo.getCert());
		
		fields.add(signInfo.getSignatureAlgorithm());
		
		DERSequence seq = new DERSequence(fields);
		
		try {
			// An IOException from encoding is printed and produces null, so callers must handle a
			// missing result.
			return seq.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public byte[] getSignedData(){
		// Returns the signature bytes stored in signInfo. They are meant to be checked against the
		// encoding from getTBSign.
		return signInfo.getSignData().getBytes();
	}

	/**
	 * 获取印章中的公钥证书
	 */
	@Override
	public String getCert() {
		// Only the first entry of the property's certList is used, and it must be a DEROctetString
		// holding a certificate.
		ASN1Sequence seq = sealInfo.getProperty().getCertList();
		Enumeration<Object> elements = seq.getObjects();
		if (elements.hasMoreElements()) {
			DEROctetString octetString = (DEROctetString) elements.nextElement();
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
				byte[] certByte = octetString.getOctets();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(certByte);
				BufferedInputStream bis = new BufferedInputStream(byteStream);
				// The certificate is parsed to check that it decodes and is then re-encoded as
				// Base64. Any failure, or an empty list, ends in null.
				Certificate x509cert = cf.generateCertificate(bis);
				return new String(Base64.encode(x509cert.getEncoded()));
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}



	@Override
	public void verify() throws VerifyException {

	}

	/**
	 * 获取电子印章制章人的证书
	 */
	@Override
	public String getSealMakerCert() {
		if (sealMakerCert != null) {
			try {
				// Returns the maker certificate's DER encoding as Base64 text. It yields null when
				// the certificate was never decoded or cannot be encoded.
				return new String(Base64.encode(sealMakerCert.getEncoded()));
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			}
		}

		
		return null;
	}

	@Override
	public String getSealBase64() {
		// Holds the text passed to the String constructor as given, not a re-encoding of the
		// parsed seal.
		return sealBase64;
	}
}
