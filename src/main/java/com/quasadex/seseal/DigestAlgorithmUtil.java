/*
 * Keeps a two-way table between digest algorithm names and their ASN.1 object identifiers, filled
 * once by the static block when the class loads. Name lookups are normalised, while identifier
 * lookups are exact map hits.
 */
package com.quasadex.seseal;

import java.util.HashMap;
import java.util.Map;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org3.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org3.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org3.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * 摘要算法名称与对象标识的对照
 */
public class DigestAlgorithmUtil {
	private static final Map<String, ASN1ObjectIdentifier> OIDS = new HashMap<String, ASN1ObjectIdentifier>();
	private static final Map<ASN1ObjectIdentifier, String> NAMES = new HashMap<ASN1ObjectIdentifier, String>();

	static {
		// The names are stored without hyphens and in upper case, which is also the form
		// getAlgorithmName returns, for example "SHA256".
		add("MD5", PKCSObjectIdentifiers.md5);
		add("SHA1", OIWObjectIdentifiers.idSHA1);
		add("SHA224", NISTObjectIdentifiers.id_sha224);
		add("SHA256", NISTObjectIdentifiers.id_sha256);
		add("SHA384", NISTObjectIdentifiers.id_sha384);
		add("SHA512", NISTObjectIdentifiers.id_sha512);
		add("SM3", GMObjectIdentifiers.sm3);
	}

	/**
	 * Filling both maps together keeps them symmetrical: each listed name maps to one identifier
	 * and back again.
	 */
	private static void add(String name, ASN1ObjectIdentifier oid) {
		OIDS.put(name, oid);
		NAMES.put(oid, name);
	}

	/** 摘要算法名称（可用于 MessageDigest.getInstance），未知时返回 null */
	public static String getAlgorithmName(ASN1ObjectIdentifier oid) {
		return NAMES.get(oid);
	}

	/** "SHA1"、"SHA-256"、"sm3" 等名称对应的对象标识，未知时返回 null */
	public static ASN1ObjectIdentifier getAlgorithmIdentifier(String name) {
		// The name is upper-cased and its hyphens removed before lookup, so "sha-512" becomes
		// "SHA512". An unlisted name such as "SHA3-256" becomes "SHA3256" and gives null.
		return name == null ? null : OIDS.get(name.toUpperCase().replace("-", ""));
	}
}
