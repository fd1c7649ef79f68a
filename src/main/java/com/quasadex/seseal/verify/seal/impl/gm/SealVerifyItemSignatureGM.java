/*
 * Verifies the maker signature on seals whose format type is 1. The Base64 certificate is parsed
 * with the BC3 provider, its public key initialises a Signature for the named algorithm, and the
 * to-be-signed bytes are checked against the signature bytes. Any exception and a false
 * verification both end in the same tampered-seal VerifyException.
 */
package com.quasadex.seseal.verify.seal.impl.gm;

import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.seal.ISealVerifyItem;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 国密印章制章者签名验证
 */
public class SealVerifyItemSignatureGM implements ISealVerifyItem {
	static {
		// Registers the provider when the class loads, before any BC3 lookup in verify.
		// Security.addProvider skips a provider already installed under the same name, so repeated
		// registration from other classes adds nothing.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public boolean needVerify(ISealParser seal, int[] verifyItems) {
		return seal.getSealFormatType() == 1;
	}

	public void verify(byte[] tbsSign, byte[] signedData, String sealMakerCert, String signatureAlgorithm) throws VerifyException {
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC3")
					.generateCertificate(new ByteArrayInputStream(Base64.decode(sealMakerCert)));
			Signature signature = Signature.getInstance(signatureAlgorithm, "BC3");
			signature.initVerify(cert.getPublicKey());
			signature.update(tbsSign);
			// Only a successful verification returns. A false result, or an exception caught
			// below, falls through to the throw.
			if (signature.verify(signedData)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new VerifyException(-2146500517, "签章已被篡改");
	}
}
