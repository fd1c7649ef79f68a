/*
 * Seal check on a certificate string at a given date; a failure is thrown as VerifyException.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.verify.VerifyException;

import java.util.Date;

/**
 * 印章制章者证书验证项
 */
public interface ISealVerifyItemIssuerCert extends ISealVerifyItem {
	void verify(String certSN, Date date) throws VerifyException;
}
