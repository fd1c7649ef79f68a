/*
 * Verifies a signature over data using the public key of a Base64-encoded X.509 certificate,
 * through the BC3 provider. The signature algorithm is chosen by SealX509Util from the
 * certificate's public key. Every failure, including a false verify result, ends in a
 * VerifyException with code -2146500517.
 */
package com.quasadex.seseal.verify.signature;

import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.verify.VerifyException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 电子签名验证
 */
public class SignatureVerifyItemSignature implements ISignatureVerifyItem {
	
	static {
		// Runs once at class load, so the provider is registered before the name-based getInstance
		// lookups below.
		Security.addProvider(new BouncyCastleProvider());
	}

	public void verify(byte[] data, byte[] sign, String signCert, String signMethod) throws VerifyException {

		ByteArrayInputStream is = null;
		BufferedInputStream bis = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC3");
			byte[] certByte = Base64.decode(signCert);
			is = new ByteArrayInputStream(certByte);
			bis = new BufferedInputStream(is);
			X509Certificate x509cert = (X509Certificate) cf.generateCertificate(bis);
			Signature signature = Signature.getInstance(SealX509Util.getSignAlgOfCertPubKey(x509cert), "BC3");
			//initialize
			signature.initVerify(x509cert.getPublicKey());
			//update
			signature.update(data);
			boolean verify = signature.verify(sign);
			
			if (!verify) {
				// This is thrown inside the try, so the catch below prints it and rethrows a new
				// exception with the same code and message.
				throw new VerifyException(
						-2146500517,
						"签章已被篡改");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new VerifyException(-2146500517, "签章已被篡改");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
