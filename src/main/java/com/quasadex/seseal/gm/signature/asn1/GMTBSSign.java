/*
 * Holds the data that a GM signature covers: version, embedded seal, time, content hash, property
 * text, signer certificate and algorithm identifier. getInstance reads the seven fields by
 * position, and toASN1Primitive re-encodes them as DER in the same order. The setters let a caller
 * fill a fresh instance before encoding it.
 */
package com.quasadex.seseal.gm.signature.asn1;

import com.quasadex.seseal.gm.seal.asn1.GMSESeal;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;

/**
 * <pre>
 * TBS_Sign ::= SEQUENCE {
 *     version             INTEGER,
 *     eseal               SESeal,
 *     timeInfo            BIT STRING,
 *     dataHash            BIT STRING,
 *     propertyInfo        IA5String,
 *     cert                OCTET STRING,
 *     signatureAlgorithm  OBJECT IDENTIFIER }
 * </pre>
 */
public class GMTBSSign extends ASN1Object {
	/**
	 * Each field is read in by getInstance and written out by toASN1Primitive; none is checked for
	 * null before encoding.
	 */
	private ASN1Integer version;
	private GMSESeal eseal;
	private DERBitString timeInfo;
	private DERBitString dataHash;
	private DERIA5String propertyInfo;
	private DEROctetString cert;
	private ASN1ObjectIdentifier signatureAlgorithm;

	public GMTBSSign() {
		super();
	}

	public static GMTBSSign getInstance(Object obj) {
		// An existing instance is returned as is, not copied.
		if (obj instanceof GMTBSSign) {
			return (GMTBSSign) obj;
		}
		// Fields are read by fixed index, so a sequence with fewer than seven elements fails, and
		// extra elements are ignored.
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		GMTBSSign t = new GMTBSSign();
		t.version = ASN1Integer.getInstance(seq.getObjectAt(0));
		// The element must be a sequence, and a new GMSESeal is always built from it through its
		// constructor instead of a getInstance.
		t.eseal = new GMSESeal(ASN1Sequence.getInstance(seq.getObjectAt(1)));
		// timeInfo and dataHash are BIT STRINGs, not octet strings, so an element of any other
		// type is rejected here.
		t.timeInfo = DERBitString.getInstance(seq.getObjectAt(2));
		t.dataHash = DERBitString.getInstance(seq.getObjectAt(3));
		t.propertyInfo = DERIA5String.getInstance(seq.getObjectAt(4));
		// Any octet string form, including BER, is rewrapped as a DEROctetString so that
		// re-encoding uses DER.
		t.cert = new DEROctetString(DEROctetString.getInstance(seq.getObjectAt(5)).getOctets());
		// Only the identifier itself is stored, with no algorithm parameters.
		t.signatureAlgorithm = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(6));
		return t;
	}

	public ASN1Integer getVersion() {
		return version;
	}

	public void setVersion(ASN1Integer version) {
		this.version = version;
	}

	public GMSESeal getEseal() {
		return eseal;
	}

	public void setEseal(GMSESeal eseal) {
		this.eseal = eseal;
	}

	public DERBitString getTimeInfo() {
		return timeInfo;
	}

	public void setTimeInfo(DERBitString timeInfo) {
		this.timeInfo = timeInfo;
	}

	public DERBitString getDataHash() {
		return dataHash;
	}

	public void setDataHash(DERBitString dataHash) {
		this.dataHash = dataHash;
	}

	public DERIA5String getPropertyInfo() {
		return propertyInfo;
	}

	public void setPropertyInfo(DERIA5String propertyInfo) {
		this.propertyInfo = propertyInfo;
	}

	public DEROctetString getCert() {
		return cert;
	}

	public void setCert(DEROctetString cert) {
		this.cert = cert;
	}

	public ASN1ObjectIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(ASN1ObjectIdentifier signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The order here must match the indexes used in getInstance, or a re-encoded block would
		// decode into the wrong fields.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(eseal);
		v.add(timeInfo);
		v.add(dataHash);
		v.add(propertyInfo);
		v.add(cert);
		v.add(signatureAlgorithm);
		return new DERSequence(v);
	}
}
