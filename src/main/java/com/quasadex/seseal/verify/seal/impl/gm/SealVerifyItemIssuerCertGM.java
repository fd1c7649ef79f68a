/*
 * Checks the maker certificate of seals whose format type is 1 by handing it to the verifier from
 * CertVerifyFactory. Failures are translated into VerifyException codes.
 */
package com.quasadex.seseal.verify.seal.impl.gm;

import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.cert.CertVerifyFactory;
import com.quasadex.seseal.verify.seal.ISealVerifyItem;
import com.tellafen.pki.CertDateVerifyException;

import java.util.Date;

/**
 * 国密印章制章者证书验证：有效期与证书链
 */
public class SealVerifyItemIssuerCertGM implements ISealVerifyItem {
	@Override
	public boolean needVerify(ISealParser seal, int[] verifyItems) {
		return seal.getSealFormatType() == 1;
	}

	public void verify(String sealMakerCert, Date date) throws VerifyException {
		try {
			CertVerifyFactory.getInstance().verify(sealMakerCert, date);
		} catch (CertDateVerifyException e) {
			throw new VerifyException(-2146697214, "证书已过期或未生效");
		} catch (Exception e) {
			throw new VerifyException(-2146697212, "不是合法的证书");
		}
	}
}
