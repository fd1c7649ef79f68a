/*
 * Maps signature algorithm names to object identifiers and back, and builds AlgorithmIdentifiers
 * for them. When a name or identifier belongs to a digest instead, it falls back to
 * DigestAlgorithmUtil. Lookups are therefore tried first against the signature table and then
 * against the digest table.
 */
package com.quasadex.seseal;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.DERNull;
import org3.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org3.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 签名算法名称与对象标识的对照
 */
public class SealX509Util {
	private static final Map<String, ASN1ObjectIdentifier> OIDS = new HashMap<String, ASN1ObjectIdentifier>();
	private static final Map<ASN1ObjectIdentifier, String> NAMES = new HashMap<ASN1ObjectIdentifier, String>();

	static {
		add("SHA1WithRSA", PKCSObjectIdentifiers.sha1WithRSAEncryption);
		add("SHA256WithRSA", PKCSObjectIdentifiers.sha256WithRSAEncryption);
		add("SM3WithSM2", GMObjectIdentifiers.sm2sign_with_sm3);
	}

	private static void add(String name, ASN1ObjectIdentifier oid) {
		// Keys are upper-cased so that lookups ignore case, while NAMES keeps the mixed-case form
		// that getAlgorithmName returns.
		OIDS.put(name.toUpperCase(), oid);
		NAMES.put(oid, name);
	}

	/** 签名算法（或版本1印章所用的摘要算法）名称对应的对象标识 */
	public static ASN1ObjectIdentifier getAlgorithmOID(String sigAlg) {
		// Example: "sm3withsm2" finds SM3WithSM2's identifier, "SHA-256" misses here and is found
		// by the digest table, and "MD2" misses both and throws.
		ASN1ObjectIdentifier oid = sigAlg == null ? null : OIDS.get(sigAlg.toUpperCase());
		if (oid == null) {
			oid = DigestAlgorithmUtil.getAlgorithmIdentifier(sigAlg);
		}
		if (oid == null) {
			throw new IllegalArgumentException("Unknown signature type requested: " + sigAlg);
		}
		return oid;
	}

	public static AlgorithmIdentifier getSigAlgID(ASN1ObjectIdentifier sigOid, String algorithmName) {
		// Listed signature identifiers whose name ends in WITHRSA get an explicit NULL parameter,
		// and all others get none. So SHA256WithRSA carries NULL parameters, while SM3WithSM2 and
		// digest identifiers carry no parameters.
		if (NAMES.containsKey(sigOid) && algorithmName.toUpperCase().endsWith("WITHRSA")) {
			return new AlgorithmIdentifier(sigOid, DERNull.INSTANCE);
		}
		return new AlgorithmIdentifier(sigOid);
	}

	/** 签名算法名称；摘要算法的对象标识给出摘要名称 */
	public static String getAlgorithmName(ASN1ObjectIdentifier oid) {
		String name = NAMES.get(oid);
		return name != null ? name : DigestAlgorithmUtil.getAlgorithmName(oid);
	}

	/** 证书公钥所用的签名算法：RSA 为 SHA1WithRSA，SM2 为 SM3WithSM2 */
	public static String getSignAlgOfCertPubKey(X509Certificate cert) {
		// Any key algorithm other than exactly "RSA" is treated as SM2.
		return "RSA".equals(cert.getPublicKey().getAlgorithm()) ? "SHA1WithRSA" : "SM3WithSM2";
	}
}
