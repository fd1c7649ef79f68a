package com.tellafen.ext.asn1;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the SM (GM/T 0006) algorithms, as org2 objects.
 */
public interface SMObjectIdentifiers {
	/** SM2 elliptic curve sm2p256v1 */
	ASN1ObjectIdentifier SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
	/** SM4 block cipher */
	ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
	/**
	 * The vendor's own SM4-CBC identifiers for envelopes made in software and on a device. Their
	 * real values are unknown: these two are placeholders under the SM4 arc, not registered OIDs,
	 * so envelopes that carry the vendor's real values are not recognised.
	 */
	ASN1ObjectIdentifier HEBCASM4CBCSOFT = new ASN1ObjectIdentifier("1.2.156.10197.1.104.9001");
	ASN1ObjectIdentifier HEBCASM4CBCDEVICE = new ASN1ObjectIdentifier("1.2.156.10197.1.104.9002");
}
