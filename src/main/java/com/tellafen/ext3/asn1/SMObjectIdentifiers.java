package com.tellafen.ext3.asn1;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.gm.GMObjectIdentifiers;

/**
 * Object identifiers of the SM (GM/T 0006) algorithms, as org3 objects.
 */
public interface SMObjectIdentifiers {
	ASN1ObjectIdentifier SM3 = GMObjectIdentifiers.sm3;
	ASN1ObjectIdentifier SM3WithSM2 = GMObjectIdentifiers.sm2sign_with_sm3;
	ASN1ObjectIdentifier SM4 = GMObjectIdentifiers.sm_scheme.branch("104");
	/** Placeholders, as in com.tellafen.ext.asn1.SMObjectIdentifiers: the vendor's real values are unknown. */
	ASN1ObjectIdentifier HEBCASM4CBCSOFT = SM4.branch("9001");
	ASN1ObjectIdentifier HEBCASM4CBCDEVICE = SM4.branch("9002");
}
