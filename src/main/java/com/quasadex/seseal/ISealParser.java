/*
 * Read-only view of a parsed seal, shared by the GM and TX formats: its header, issuer, user and
 * holder names, certificate binding, validity dates, picture, maker certificate details and signed
 * bytes. A verify method reports a failed check by throwing VerifyException.
 */
package com.quasadex.seseal;

import com.quasadex.seseal.verify.VerifyException;

import java.util.Date;

/**
 * 电子印章解析接口，国密印章与TX印章共用
 */
public interface ISealParser {
	int getSealFormatType();
	int getVersion();
	String getSerialNumber();
	String getSignatureAlgorithm();
	int getSealVersion();
	int getSealType();
	String getSealIdentifier();
	String getSealName();
	DN getSealIssuer();
	DN getSealUser();
	DN getSealHolder();
	int getCertBindingType();
	String getCertBindingName();
	String getCertBindingValue();
	Date getIssuerTime();
	Date getSealStartTime();
	Date getSealExpiryTime();
	int getSealPicWidth();
	int getSealPicHeight();
	String getSealPicType();
	byte[] getSealPic();
	DN getSealIssuerCertInfoDN();
	String getSealIssuerCertInfoSN();
	Date getSealIssuerCertInfoNotAfter();
	byte[] getTBSign();
	byte[] getSignedData();
	String getCert();
	void verify() throws VerifyException;
	String getSealMakerCert();
	String getSealBase64();
}
