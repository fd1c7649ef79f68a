/*
 * Pairs a binding type number with the DER-encoded binding value, as a two-element ASN.1 sequence.
 * getInstance accepts an existing instance or decodes one by position, and toASN1Primitive writes
 * it back in the same order.
 */
package com.quasadex.seseal.tx.seal.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1OctetString;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;

/**
 * 印章与证书的绑定，国密印章与TX印章共用
 * <pre>
 * SealCertBinding ::= SEQUENCE {
 *     certBindingType   INTEGER,       -- 1 主题属性，2 证书扩展项，3 主题
 *     certBindingValue  OCTET STRING } -- 绑定值的 DER 编码
 * </pre>
 */
public class SealCertBinding extends ASN1Object {
	private ASN1Integer certBindingType;
	private ASN1OctetString certBindingValue;

	/**
	 * No checks are made here. SealCertBindingGenerator creates only types 1 and 2 through this
	 * constructor.
	 */
	public SealCertBinding(ASN1Integer certBindingType, ASN1OctetString certBindingValue) {
		this.certBindingType = certBindingType;
		this.certBindingValue = certBindingValue;
	}

	public static SealCertBinding getInstance(Object obj) {
		// An existing instance is returned as is, not copied.
		if (obj instanceof SealCertBinding) {
			return (SealCertBinding) obj;
		}
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		// ASN1OctetString.getInstance accepts any octet string, whether DER or BER, and the value
		// inside is left encoded.
		return new SealCertBinding(ASN1Integer.getInstance(seq.getObjectAt(0)), ASN1OctetString.getInstance(seq.getObjectAt(1)));
	}

	public ASN1Integer getCertBindingType() {
		return certBindingType;
	}

	public ASN1OctetString getCertBindingValue() {
		// Returns the still-encoded value; its octets must be decoded to recover the attribute or
		// extension.
		return certBindingValue;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certBindingType);
		v.add(certBindingValue);
		return new DERSequence(v);
	}
}
