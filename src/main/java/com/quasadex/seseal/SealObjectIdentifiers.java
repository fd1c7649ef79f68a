/*
 * Declares the private object identifiers used in seal extensions and signature attributes. All of
 * them derive from one base arc, so each identifier is the base plus a short suffix.
 */
package com.quasadex.seseal;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * 印章与签章结构中的私有对象标识。
 * The arc of the original issuer is not known, so these hang under a UUID arc (2.25, ITU-T X.667):
 * seals and signatures made here read back here, but not those made by other systems.
 */
public interface SealObjectIdentifiers {
	/**
	 * Every identifier below is a branch of this value. Changing it changes all of them, and seals
	 * already encoded with the current identifiers would no longer match.
	 */
	ASN1ObjectIdentifier base = new ASN1ObjectIdentifier("2.25.152331803617754025524613793533346224202");

	/** 印章扩展项 */
	ASN1ObjectIdentifier sealExtension = base.branch("1");
	/**
	 * Seal extension identifiers are base.1.n; for example, beginDate is base.1.7. As interface
	 * fields they are implicitly public static final and are created once, when the interface is
	 * initialised.
	 */
	ASN1ObjectIdentifier sealVeriosn = sealExtension.branch("1");
	ASN1ObjectIdentifier sealIdentifier = sealExtension.branch("2");
	ASN1ObjectIdentifier sealIssuer = sealExtension.branch("3");
	ASN1ObjectIdentifier sealUser = sealExtension.branch("4");
	ASN1ObjectIdentifier sealHolder = sealExtension.branch("5");
	ASN1ObjectIdentifier certBinding = sealExtension.branch("6");
	ASN1ObjectIdentifier beginDate = sealExtension.branch("7");
	ASN1ObjectIdentifier endDate = sealExtension.branch("8");
	ASN1ObjectIdentifier sealIssuerCertInfo = sealExtension.branch("9");

	/** 签章属性 */
	ASN1ObjectIdentifier signatureAttribute = base.branch("2");
	/**
	 * Signature attribute identifiers are base.2.n, numbered 1 to 22 in declaration order; for
	 * example, docName is base.2.8 and textSignPicMD is base.2.22.
	 */
	ASN1ObjectIdentifier seal = signatureAttribute.branch("1");
	ASN1ObjectIdentifier sealIssuerAndSerialNumber = signatureAttribute.branch("2");
	ASN1ObjectIdentifier time = signatureAttribute.branch("3");
	ASN1ObjectIdentifier timeStamp = signatureAttribute.branch("4");
	ASN1ObjectIdentifier contentDigest = signatureAttribute.branch("5");
	ASN1ObjectIdentifier contentGenAlgVersion = signatureAttribute.branch("6");
	ASN1ObjectIdentifier appInfo = signatureAttribute.branch("7");
	ASN1ObjectIdentifier docName = signatureAttribute.branch("8");
	ASN1ObjectIdentifier hostInfo = signatureAttribute.branch("9");
	ASN1ObjectIdentifier signTimeShow = signatureAttribute.branch("10");
	ASN1ObjectIdentifier sealSoftVeriosnAttribute = signatureAttribute.branch("11");
	ASN1ObjectIdentifier content = signatureAttribute.branch("12");
	ASN1ObjectIdentifier certificates = signatureAttribute.branch("13");
	ASN1ObjectIdentifier crls = signatureAttribute.branch("14");
	ASN1ObjectIdentifier authDataType = signatureAttribute.branch("15");
	ASN1ObjectIdentifier authDataSum = signatureAttribute.branch("16");
	ASN1ObjectIdentifier handSignInfo = signatureAttribute.branch("17");
	ASN1ObjectIdentifier handSignPic = signatureAttribute.branch("18");
	ASN1ObjectIdentifier handSignPicMD = signatureAttribute.branch("19");
	ASN1ObjectIdentifier textSignInfo = signatureAttribute.branch("20");
	ASN1ObjectIdentifier textSignPic = signatureAttribute.branch("21");
	ASN1ObjectIdentifier textSignPicMD = signatureAttribute.branch("22");
}
