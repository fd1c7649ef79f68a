/*
 * Checks the signer's certificate string against a timestamp through the verifier from
 * CertVerifyFactory. Any exception it raises becomes a VerifyException with code -2146697208 and
 * the original message.
 */
package com.quasadex.seseal.verify.signature;

import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.cert.CertVerifyFactory;
import com.quasadex.seseal.verify.cert.ICertVerify;

import java.util.Date;

/**
 * 电子印章数字签名签章人证书验证
 */
public class SignatureVerifyItemSignCert implements ISignatureVerifyItem {

	public void verify(String signCert, Date timeStamp) throws VerifyException {
		ICertVerify certVerify = CertVerifyFactory.getInstance();
		try {
			certVerify.verify(signCert, timeStamp);
		} catch (Exception e) {
			throw new VerifyException(-2146697208, e
					.getMessage());
		}
	}

}
