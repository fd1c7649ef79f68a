/*
 * Builds Bouncy Castle X500Name values for a seal's user, holder and issuer. Each method writes a
 * DN string from given text plus the OU, O or CN of a CertParse subject, with the country fixed to
 * CN. It then parses that string as an X500Principal and converts its encoded bytes through
 * X509Principal. Only values passed in by the caller go through escapeValue; certificate values
 * are inserted as they come.
 */
package com.quasadex.seseal;

import com.tellafen.pki.CertParse;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.jce.X509Principal;

public class SealX500NameUtil {

	/**
	 * A sealType of 0 takes the common name from sealUser; any other type takes the certificate's
	 * CN and ignores sealUser. An IOException while converting becomes an
	 * IllegalArgumentException.
	 */
	public static X500Name getSealUser(int sealType,String sealUser, CertParse certParse) throws IOException {
		if(sealType == 0) {
			try {
				// The typed name is escaped, so a comma, '+' or '=' inside it stays part of the value.
				// A null value becomes the text "null".
				String sealUserStr = "CN="+escapeValue(sealUser)+",OU=" + certParse.getSubject("OU") +
						", O=" + certParse.getSubject("O") + ", C=CN";
				return X500Name.getInstance(new X509Principal(new X500Principal(sealUserStr).getEncoded()));
			} catch (IOException e) {
				throw new IllegalArgumentException("can't process principal: " + e);
			}
		}
		else {
			try {
				String sealUserStr = "CN="+ certParse.getSubject("CN")+",OU=" + certParse.getSubject("OU") +
						", O=" + certParse.getSubject("O") + ", C=CN";
				return X500Name.getInstance(new X509Principal(new X500Principal(sealUserStr).getEncoded()));
			} catch (IOException e) {
				throw new IllegalArgumentException("can't process principal: " + e);
			}
		}
	}

	public static X500Name getSealHolder(String sealHolder, String sealHolderPhone, String sealHolderId, CertParse certParse) throws IOException {
		String sealHolderStr = "CN=" + escapeValue(sealHolder) +
				",OU=" + certParse.getSubject("OU") +
				",O=" + certParse.getSubject("O") +
				",C=CN" +
				",OID.2.5.4.20=" + escapeValue(sealHolderPhone) +
				",OID.2.5.4.1=" + escapeValue(sealHolderId);
		return X500Name.getInstance(new X509Principal(new X500Principal(sealHolderStr).getEncoded()));
	}

	/**
	 * Puts a backslash before each comma, plus, equals, quote, backslash, angle bracket and
	 * semicolon, and before a # in first place, so the value stays one attribute value; null
	 * becomes the text null. Example: a,b yields a\,b and #1 yields \#1.
	 */
	private static String escapeValue(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (",+=\"\\<>;".indexOf(c) >= 0 || (i == 0 && c == '#')) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Every part comes from the certificate without escaping.
	 */
	public static X500Name getSealIssuer(CertParse certParse) throws IOException {
		String sealIssuerStr = "CN=" + certParse.getSubject("CN") +
				",OU=" + certParse.getSubject("OU") +
				",O=" + certParse.getSubject("O") +
				", C=CN";
		return X500Name.getInstance(new X509Principal(new X500Principal(sealIssuerStr).getEncoded()));
	}

	/**
	 * Parses a fixed sample DN and prints each part as read back through DN.
	 */
	public static void main(String[] args) throws IOException {
		String sealHolderStr = "CN=Test CA Certificate,O=SDFSDF,OID.2.5.4.20=dddd,OID.2.5.4.1=12121212";
		X500Name x500 = X500Name.getInstance(new X509Principal(new X500Principal(sealHolderStr).getEncoded()));
		DN dn = new DN(x500);
		System.out.println("CN="+dn.getCN());
		System.out.println(",OU="+dn.getOU());
		System.out.println(",O="+dn.getO());
		System.out.println(",C=CN"+dn.getC());
		System.out.println(",OID.2.5.4.20="+dn.getPhone());
		System.out.println(",OID.2.5.4.1="+dn.getAlias());
	}
}
