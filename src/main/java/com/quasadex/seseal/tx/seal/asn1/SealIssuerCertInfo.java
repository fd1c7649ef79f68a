/*
 * Carries certificate details as an ASN.1 sequence: the issuer name, the serial number and the
 * expiry time. getInstance decodes the three elements by position, and toASN1Primitive writes them
 * back in that order as DER.
 */
package com.quasadex.seseal.tx.seal.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x509.Time;

/**
 * 制章者（或签章者）证书信息
 * <pre>
 * SealIssuerCertInfo ::= SEQUENCE {
 *     sealIssuerName  Name,
 *     sn              INTEGER,
 *     notAfter        Time }
 * </pre>
 */
public class SealIssuerCertInfo extends ASN1Object {
	private X500Name sealIssuerName;
	private ASN1Integer sn;
	private Time notAfter;

	public SealIssuerCertInfo(X500Name sealIssuerName, ASN1Integer sn, Time notAfter) {
		this.sealIssuerName = sealIssuerName;
		this.sn = sn;
		this.notAfter = notAfter;
	}

	/**
	 * An existing instance is returned unchanged. Otherwise each element is converted to its
	 * expected type, so a wrong element type or fewer than three elements makes decoding throw.
	 * Unlike SealData.getInstance, there is no null check before the sequence conversion.
	 */
	public static SealIssuerCertInfo getInstance(Object obj) {
		if (obj instanceof SealIssuerCertInfo) {
			return (SealIssuerCertInfo) obj;
		}
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		return new SealIssuerCertInfo(X500Name.getInstance(seq.getObjectAt(0)), ASN1Integer.getInstance(seq.getObjectAt(1)),
				Time.getInstance(seq.getObjectAt(2)));
	}

	public X500Name getSealIssuerName() {
		return sealIssuerName;
	}

	public ASN1Integer getSn() {
		return sn;
	}

	public Time getNotAfter() {
		return notAfter;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The add order defines the encoded layout and must stay aligned with the indices read in
		// getInstance.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(sealIssuerName);
		v.add(sn);
		v.add(notAfter);
		return new DERSequence(v);
	}
}
