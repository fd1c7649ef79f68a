/*
 * Certificate abstraction offering identity and validity queries plus a login state. login takes a
 * password and reports failure as PDFException.
 */
package com.quasadex.pdf.seal;

import com.tellafen.crypto.DN;

/**
 * 证书接口
 */
public interface IPDFCert {
	String getCertCommonName();

	String getCertGivenName();

	DN getSubjectDN();

	DN getIssuerDN();

	String getValidDateSimply();

	String getValidDateBegin(String dateFormat);

	String getValidDateEnd(String dateFormat);

	String getUsageDescription();

	String getSignAlgName();

	boolean isLogin();

	void login(String password) throws PDFException;

	void logout();
}
