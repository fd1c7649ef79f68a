/*
 * Exposes a copy of Bouncy Castle's X509Name default table from object identifiers to symbols as a
 * typed map.
 */
package com.quasadex.seseal;

import java.util.HashMap;
import java.util.Map;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.x509.X509Name;

/**
 * 可分辨名属性的对象标识与符号（CN、O、GIVENNAME……）对照，同 X509Name 的默认符号表
 */
public class SealX509Name {
	/**
	 * Copying into a new HashMap gives a separate table, so entries added here do not touch
	 * X509Name's own table. The annotation covers the conversion from the untyped source.
	 */
	@SuppressWarnings("unchecked")
	public static final Map<ASN1ObjectIdentifier, String> DefaultSymbols = new HashMap<ASN1ObjectIdentifier, String>(X509Name.DefaultSymbols);
}
