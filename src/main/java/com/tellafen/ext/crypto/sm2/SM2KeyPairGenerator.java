/*
 * Builds org2 EC key specs on the sm2p256v1 curve. Every method takes the curve from SMNamedCurves
 * by the SM2 OID and wraps it in a spec named "sm2p256v1", so keys made from these specs carry the
 * curve's name.
 */
package com.tellafen.ext.crypto.sm2;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org2.bouncycastle.jce.spec.ECParameterSpec;
import org2.bouncycastle.jce.spec.ECPrivateKeySpec;
import org2.bouncycastle.jce.spec.ECPublicKeySpec;

/**
 * SM2 key specs for the org2 ("BC2") EC KeyPairGenerator and KeyFactory.
 */
public class SM2KeyPairGenerator {
	public static AlgorithmParameterSpec GetParameterSpec() {
		return spec();
	}

	public static ECPrivateKeySpec CreatePrivateKeySpec(BigInteger d) {
		return new ECPrivateKeySpec(d, spec());
	}

	public static ECPublicKeySpec CreatePublicKeySpec(BigInteger x, BigInteger y) {
		ECParameterSpec spec = spec();
		return new ECPublicKeySpec(spec.getCurve().createPoint(x, y, false), spec);
	}

	private static ECParameterSpec spec() {
		// Touching SMNamedCurves also runs its static block, which registers the curve with org2
		// under this OID.
		X9ECParameters p = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
		return new ECNamedCurveParameterSpec("sm2p256v1", p.getCurve(), p.getG(), p.getN(), p.getH());
	}
}
