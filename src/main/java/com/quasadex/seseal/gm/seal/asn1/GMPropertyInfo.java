/*
 * Models the seal property block as an ASN.1 object. getInstance reads the six fields by position
 * from a sequence, and the setters allow building one field by field. toASN1Primitive writes the
 * fields back, in the same order, as a DER sequence. Decoding and encoding therefore share one
 * fixed field order, which both sides must keep.
 */
package com.quasadex.seseal.gm.seal.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1UTCTime;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERUTF8String;

/**
 * @ClassName GMPropertyInfo
 * @Description: 印章属性信息
 * <pre>
 * SES_ESPropertyInfo ::= SEQUENCE {
 *     type        INTEGER,
 *     name        UTF8String,
 *     certList    SEQUENCE OF OCTET STRING,
 *     createDate  UTCTime,
 *     validStart  UTCTime,
 *     validEnd    UTCTime }
 * </pre>
 */
public class GMPropertyInfo extends ASN1Object {
	private ASN1Integer type;
	private DERUTF8String name;
	/**
	 * Holds the certificates as a SEQUENCE OF OCTET STRING; the elements are not parsed here.
	 */
	private ASN1Sequence certList;
	private ASN1UTCTime createDate;
	private ASN1UTCTime validStart;
	private ASN1UTCTime validEnd;

	/**
	 * Leaves every field null. toASN1Primitive adds all six without checks, so each field is
	 * expected to be set before encoding.
	 */
	public GMPropertyInfo() {
		super();
	}

	public static GMPropertyInfo getInstance(Object obj) {
		// An existing instance is returned as is, not copied.
		if (obj instanceof GMPropertyInfo) {
			return (GMPropertyInfo) obj;
		}
		// Fields are read by fixed index, so a sequence with fewer than six elements fails here
		// and any extra elements are ignored.
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		GMPropertyInfo info = new GMPropertyInfo();
		info.type = ASN1Integer.getInstance(seq.getObjectAt(0));
		info.name = DERUTF8String.getInstance(seq.getObjectAt(1));
		info.certList = ASN1Sequence.getInstance(seq.getObjectAt(2));
		// All three dates must be UTCTime, and ASN1UTCTime.getInstance rejects other time types
		// such as GeneralizedTime.
		info.createDate = ASN1UTCTime.getInstance(seq.getObjectAt(3));
		info.validStart = ASN1UTCTime.getInstance(seq.getObjectAt(4));
		info.validEnd = ASN1UTCTime.getInstance(seq.getObjectAt(5));
		return info;
	}

	public ASN1Integer getType() {
		return type;
	}

	public void setType(ASN1Integer type) {
		this.type = type;
	}

	public DERUTF8String getName() {
		return name;
	}

	public void setName(DERUTF8String name) {
		this.name = name;
	}

	public ASN1Sequence getCertList() {
		return certList;
	}

	public void setCertList(ASN1Sequence certList) {
		this.certList = certList;
	}

	public ASN1UTCTime getCreateDate() {
		return createDate;
	}

	public void setCreateDate(ASN1UTCTime createDate) {
		this.createDate = createDate;
	}

	public ASN1UTCTime getValidStart() {
		return validStart;
	}

	public void setValidStart(ASN1UTCTime validStart) {
		this.validStart = validStart;
	}

	public ASN1UTCTime getValidEnd() {
		return validEnd;
	}

	public void setValidEnd(ASN1UTCTime validEnd) {
		this.validEnd = validEnd;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(type);
		v.add(name);
		v.add(certList);
		v.add(createDate);
		v.add(validStart);
		v.add(validEnd);
		// DER output means that re-encoding a parsed instance gives the canonical form, whose
		// bytes may differ from a BER-encoded input.
		return new DERSequence(v);
	}
}
