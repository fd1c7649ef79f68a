/*
 * Represents the GM signature envelope: the to-be-signed block plus the signature bits over it.
 * getInstance decodes both parts by position, and toASN1Primitive writes them back as a
 * two-element DER sequence.
 */
package com.quasadex.seseal.gm.signature.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DERSequence;

/**
 * <pre>
 * SES_Signature ::= SEQUENCE {
 *     toSign     TBS_Sign,
 *     signature  BIT STRING }
 * </pre>
 */
public class GMSESignature extends ASN1Object {
	private GMTBSSign toSign;
	private DERBitString signature;

	public GMSESignature() {
		super();
	}

	public static GMSESignature getInstance(Object obj) {
		// An existing instance is returned as is, not copied.
		if (obj instanceof GMSESignature) {
			return (GMSESignature) obj;
		}
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		GMSESignature s = new GMSESignature();
		// The first element is handed to GMTBSSign.getInstance, which parses the whole nested
		// block, including the embedded seal.
		s.toSign = GMTBSSign.getInstance(seq.getObjectAt(0));
		// A second element that is not a BIT STRING is rejected here.
		s.signature = DERBitString.getInstance(seq.getObjectAt(1));
		return s;
	}

	public GMTBSSign getToSign() {
		return toSign;
	}

	public void setToSign(GMTBSSign toSign) {
		this.toSign = toSign;
	}

	public DERBitString getSignature() {
		return signature;
	}

	public void setSignature(DERBitString signature) {
		this.signature = signature;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(toSign);
		v.add(signature);
		// The order must stay toSign, then signature, to match the structure definition; the
		// decoder reads index 0 and index 1 in the same way.
		return new DERSequence(v);
	}
}
