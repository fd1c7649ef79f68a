/*
 * Models a signed seal as an ASN.1 object made of the to-be-signed seal body, the signature
 * algorithm and the signature bits. An instance is either built from these three parts or decoded
 * from a sequence through getInstance. toASN1Primitive writes the fields back as a DER sequence in
 * the same order they are read, so decoding and re-encoding keeps them in place.
 */
package com.quasadex.seseal.tx.seal.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * <pre>
 * SealData ::= SEQUENCE {
 *     tbsSealData         TBSSealData,
 *     signatureAlgorithm  AlgorithmIdentifier,
 *     signatureValue      BIT STRING }
 * </pre>
 */
public class SealData extends ASN1Object {
	private TBSSealData tbsSealData;
	private AlgorithmIdentifier signatureAlgorithm;
	private DERBitString signatureValue;

	public SealData(TBSSealData tbsSealData, AlgorithmIdentifier signatureAlgorithm, DERBitString signatureValue) {
		this.tbsSealData = tbsSealData;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signatureValue = signatureValue;
	}

	/**
	 * Fields are read by position 0, 1 and 2. A sequence with fewer than three elements makes
	 * getObjectAt throw, and any element after the third is ignored.
	 */
	private SealData(ASN1Sequence seq) {
		tbsSealData = TBSSealData.getInstance(seq.getObjectAt(0));
		signatureAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		signatureValue = DERBitString.getInstance(seq.getObjectAt(2));
	}

	public static SealData getInstance(Object obj) {
		if (obj instanceof SealData) {
			return (SealData) obj;
		}
		// An existing SealData is returned unchanged and null gives null. Any other input must be
		// convertible by ASN1Sequence.getInstance.
		return obj != null ? new SealData(ASN1Sequence.getInstance(obj)) : null;
	}

	public TBSSealData getTbsSealData() {
		return tbsSealData;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public DERBitString getSignatureValue() {
		return signatureValue;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The add order must match the positions the private constructor reads, or a round trip
		// would swap fields.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsSealData);
		v.add(signatureAlgorithm);
		v.add(signatureValue);
		return new DERSequence(v);
	}
}
