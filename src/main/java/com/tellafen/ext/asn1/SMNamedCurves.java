package com.tellafen.ext.asn1;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.x9.X962NamedCurves;
import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.asn1.x9.X9ECParametersHolder;
import org2.bouncycastle.math.ec.ECCurve;
import org3.bouncycastle.asn1.gm.GMNamedCurves;

/**
 * The SM2 curve (GM/T 0003) as org2 parameters, taken from org3's definition. Loading this class
 * also makes the curve known to org2 by its OID, so that org2 can read SM2 certificates' and keys'
 * public keys.
 */
public class SMNamedCurves {
	private static final X9ECParameters SM2P256V1;

	static {
		org3.bouncycastle.asn1.x9.X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
		ECCurve curve = new ECCurve.Fp(p.getCurve().getField().getCharacteristic(),
				p.getCurve().getA().toBigInteger(), p.getCurve().getB().toBigInteger());
		SM2P256V1 = new X9ECParameters(curve, curve.decodePoint(p.getG().getEncoded(false)), p.getN(), p.getH());
		X962NamedCurves.defineCurve("sm2p256v1", SMObjectIdentifiers.SM2, new X9ECParametersHolder() {
			protected X9ECParameters createParameters() {
				return SM2P256V1;
			}
		});
	}

	public static X9ECParameters GetByOid(ASN1ObjectIdentifier oid) {
		return SMObjectIdentifiers.SM2.equals(oid) ? SM2P256V1 : null;
	}
}
