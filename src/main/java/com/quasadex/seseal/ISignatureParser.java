/*
 * Read-only view of a parsed electronic signature, shared by several encodings. It exposes the
 * signer certificate details, the signing algorithm and value, the content digest, the embedded
 * seal, time and timestamp, and optional attributes such as application, host, displayed sign
 * time, and handwritten or text signature pictures. Boxed Integer return types let an
 * implementation report an absent value as null.
 */
package com.quasadex.seseal;

import com.quasadex.seseal.tx.signature.asn1.SignTimeShow;

import java.util.Date;

/**
 * 电子签章解析接口，国密、TX与PKCS#7签章共用
 */
public interface ISignatureParser {
	Integer getVersion();
	byte[] getContent();
	String[] getCertificates();
	String[] getCrls();
	DN getSignCertDN();
	String getSignCertSN();
	Date getSignCertNotAfter();
	String getSignCert();
	String getAuthSignAlg();
	byte[] getAuthSignature();
	String getDigestAlgorithm();
	byte[] getDigest();
	byte[] getSeal();
	String getSealB64();
	DN getSealIssuerName();
	String getSealSerialNumber();
	Date getTime();
	byte[] getTimeStamp();
	String getTimeStampB64();
	Integer getContentGenAlgVersion();
	String getAppInfoName();
	String getAppInfoVersion();
	String getDocName();
	String getHostInfoIp();
	String getHostInfoMacAddress();
	String getHostInfoComputerName();
	Integer getSignTimeShowFormat();
	String getSignTimeFontName();
	Integer getSignTimeFontSize();
	Integer getSignTimeColor();
	String getSignTimePosition();
	Integer getSealSoftVersionType();
	String getSealSoftVersion();
	byte[] getTbsSign();
	byte[] getSignedValue();
	SignTimeShow getSignTimeShow();
	Integer getSealAuthType();
	String getSealAuthDataSum();
	byte[] getHandSignPic();
	String getHandSignPicMD();
	String getTextSignPic();
	String getTextSignPicMD();
}
