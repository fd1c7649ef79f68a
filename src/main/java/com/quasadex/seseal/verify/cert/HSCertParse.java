/*
 * Parses a Base64 certificate through CertParse with BouncyCastle registered, and derives an
 * identity string for the holder as chosen by Config.
 */
package com.quasadex.seseal.verify.cert;

import com.tellafen.pki.Cert;
import com.tellafen.pki.CertCodingException;
import com.tellafen.pki.CertParse;
import com.tellafen.pki.CertParsingException;
import com.quasadex.seseal.Config;

import java.security.Security;

import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

public class HSCertParse extends CertParse {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public HSCertParse(String certBase64) throws CertParsingException, CertCodingException {
		super(new Cert(certBase64), "BC3");
	}

	/**
	 * Re-encodes the raw bytes as Base64 and reuses the string constructor.
	 */
	public HSCertParse(byte[] certByte) throws CertParsingException, CertCodingException {
		this(new String(Base64.encode(certByte)));
	}
	
	public String getCertIdentity() {
		String certUnique;
		// Both settings are read on every call, and a missing or non-numeric type throws
		// NumberFormatException.
		String uniqueType = Config.getProperty("cert.certUnique.type");
		String uniqueName = Config.getProperty("cert.certUnique.name");
		if (1 == new Integer(uniqueType)) {
			// For GOrCN the longer of the G and CN subject values wins; when both have the same
			// length, CN is used.
			if ("GOrCN".equals(uniqueName)) {
				String g = this.getSubject("G");
				String cn = this.getSubject("CN");
				if (g.length() > cn.length()) {
					certUnique = g;
				} else {
					certUnique = cn;
				}
			} else {
				certUnique = this.getSubject(uniqueName.toUpperCase());
			}
		} else if (2 == new Integer(uniqueType)) {
			// Type 2 takes the raw value of the extension named by the setting and Base64-encodes
			// it; type 3 takes the whole subject.
			certUnique = new String(Base64.encode(this.getExtensionValue(uniqueName)));
		} else if(3 == new Integer(uniqueType)){
			certUnique = this.getSubject();
		}else {
			// Any other type uses the health user id when the extension named in upper case is
			// present, and otherwise falls back to the longer of G and CN.
			if (this.getExtensionValue(uniqueName.toUpperCase()) == null) {
				String g = this.getSubject("G");
				String cn = this.getSubject("CN");
				if (g.length() > cn.length()) {
					certUnique = g;
				} else {
					certUnique = cn;
				}
			} else {
				certUnique = this.getHealthUserid();
			}
		}
		return certUnique;
	}
}
