/*
 * Installs an RSA certificate response into a container. It first picks from the p7 certificates
 * the one whose public key equals the container's sign public key and sets it as the sign
 * certificate. When a pfx is given, it then imports the first PKCS#12 entry's key pair and sets
 * that entry's certificate as the encryption certificate.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.enroll.alipay.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/**
 * An RSA certificate response: p7 is a certs-only PKCS#7 (base64) holding the sign certificate of
 * the container's key (and its CA); the optional pfx (base64 PKCS#12, password pwd) holds an
 * encryption key pair made by the CA and its certificate.
 */
public class PKCS7AndPFXCertResponse implements CertResponse {

	private Context context;
	private String p7;
	private String pfx;
	private String pwd;

	public PKCS7AndPFXCertResponse(Context context, String p7, String pfx, String pwd) {
		this.context = context;
		this.p7 = p7;
		this.pfx = pfx;
		this.pwd = pwd;
	}

	public void install(Container container) throws CertResponseInstallException {
		try {
			Cert signCert = null;
			byte[] publicKey = container.getPubKey(true);
			// The match compares encoded SubjectPublicKeyInfo bytes exactly; if several
			// certificates match, the last one wins.
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(Base64.decode(p7)))) {
				if (Arrays.equals(c.getPublicKey().getEncoded(), publicKey))
					signCert = Cert.Creator.create(context, Base64.encode(c.getEncoded()));
			}
			if (signCert == null) {
				CertResponseInstallException ex = new CertResponseInstallException();
				ex.setDetailMessage("回应中没有与密钥对应的证书");
				throw ex;
			}
			container.setCert(true, signCert);

			// An empty pfx counts as absent, so sign-only responses skip this step; when present,
			// pwd must be non-null.
			if (pfx != null && pfx.length() != 0) {
				KeyStore p12 = KeyStore.getInstance("PKCS12", "BC2");
				p12.load(new ByteArrayInputStream(Base64.decode(pfx)), pwd.toCharArray());
				// Only the keystore's first alias is used.
				String alias = p12.aliases().nextElement();
				Certificate encryptCert = p12.getCertificate(alias);
				container.importKeyPair(p12.getKey(alias, pwd.toCharArray()).getEncoded(), encryptCert.getPublicKey().getEncoded());
				container.setCert(false, Cert.Creator.create(context, Base64.encode(encryptCert.getEncoded())));
			}
		} catch (CertResponseInstallException e) {
			throw e;
		} catch (Exception e) {
			throw new CertResponseInstallException(e);
		}
	}
}
