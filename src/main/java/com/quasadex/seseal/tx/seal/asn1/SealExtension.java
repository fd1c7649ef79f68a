/*
 * Holds a certificate-extension binding value as an object identifier paired with any ASN.1 value.
 * It is decoded from a two-element sequence and re-encoded as a DER sequence in the same order.
 */
package com.quasadex.seseal.tx.seal.asn1;

import org3.bouncycastle.asn1.ASN1Encodable;
import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;

/**
 * 按证书扩展项绑定时的绑定值
 * <pre>
 * SealExtension ::= SEQUENCE {
 *     extnID    OBJECT IDENTIFIER,
 *     extValue  ANY }
 * </pre>
 */
public class SealExtension extends ASN1Object {
	private ASN1ObjectIdentifier extnID;
	private ASN1Encodable extValue;

	public SealExtension(ASN1ObjectIdentifier extnID, ASN1Encodable extValue) {
		this.extnID = extnID;
		this.extValue = extValue;
	}

	/**
	 * There is no same-type shortcut and no null check here. Element 0 must convert to an object
	 * identifier, and element 1 is kept as is without conversion.
	 */
	public static SealExtension getInstance(ASN1Sequence seq) {
		return new SealExtension(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)), seq.getObjectAt(1));
	}

	public ASN1Encodable getExtValue() {
		return extValue;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(extnID);
		v.add(extValue);
		return new DERSequence(v);
	}
}
