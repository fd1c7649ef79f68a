/*
 * Represents a seal image as an ASN.1 sequence of image type, image bytes held as a bit string,
 * width and height. An instance is either built from these four values or decoded from a sequence
 * by position. toASN1Primitive re-encodes the values in the same order as DER.
 */
package com.quasadex.seseal.tx.seal.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DERSequence;

/**
 * <pre>
 * SealPic ::= SEQUENCE {
 *     type     IA5String,  -- 图片类型，如 png
 *     picture  BIT STRING,
 *     width    INTEGER,
 *     height   INTEGER }
 * </pre>
 */
public class SealPic extends ASN1Object {
	private DERIA5String type;
	private DERBitString picture;
	private ASN1Integer width;
	private ASN1Integer height;

	public SealPic(DERIA5String type, DERBitString picture, ASN1Integer width, ASN1Integer height) {
		this.type = type;
		this.picture = picture;
		this.width = width;
		this.height = height;
	}

	/**
	 * Positions are fixed: 0 is type, 1 is picture, 2 is width and 3 is height. A missing element
	 * or a wrong type at any position makes decoding throw, and there is no null check before the
	 * sequence conversion.
	 */
	public static SealPic getInstance(Object obj) {
		if (obj instanceof SealPic) {
			return (SealPic) obj;
		}
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		return new SealPic(DERIA5String.getInstance(seq.getObjectAt(0)), DERBitString.getInstance(seq.getObjectAt(1)),
				ASN1Integer.getInstance(seq.getObjectAt(2)), ASN1Integer.getInstance(seq.getObjectAt(3)));
	}

	public DERIA5String getType() {
		return type;
	}

	public DERBitString getPicture() {
		return picture;
	}

	public ASN1Integer getWidth() {
		return width;
	}

	public ASN1Integer getHeight() {
		return height;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The order of these adds must stay aligned with the indices getInstance reads.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(type);
		v.add(picture);
		v.add(width);
		v.add(height);
		return new DERSequence(v);
	}
}
