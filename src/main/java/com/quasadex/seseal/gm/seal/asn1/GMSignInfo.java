/*
 * Signature part of a seal: a DER SEQUENCE of the maker certificate's DER inside an octet string,
 * the signature algorithm OID and the signature value as a bit string. GMSealUtil fills it through
 * setters after signing, and getInstance reads it back by position.
 */
package com.quasadex.seseal.gm.seal.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;

/**
 * @ClassName GMSignInfo
 * @Description: 签章信息
 */
public class GMSignInfo extends ASN1Object{
	private DEROctetString cert;//制章者证书（DER编码）
	private ASN1ObjectIdentifier signatureAlgorithm;//签名算法 
	/**
	 * Holds the bytes IDoSign returned over the sequence of seal info, certificate and OID, not
	 * over this structure.
	 */
	private DERBitString signData;//签名值，签名算法为signatureAlgorithm中指定算法。 
	
	public GMSignInfo() {
		super();
	}
	/**
	 * Casts each element in fixed order, so a sequence of another shape throws ClassCastException.
	 */
	private GMSignInfo(ASN1Sequence seq) {
    	Enumeration<Object> emu = seq.getObjects();
    	cert = (DEROctetString)emu.nextElement();
    	signatureAlgorithm = (ASN1ObjectIdentifier)emu.nextElement();
    	signData = (DERBitString)emu.nextElement();
    }
	
	public static GMSignInfo getInstance(Object obj) {
		if(obj instanceof GMSignInfo) {
			return (GMSignInfo)obj;
		}else {
			ASN1Sequence asn1 = ASN1Sequence.getInstance(obj);
			return new GMSignInfo(asn1);
		}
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
	public DERBitString getSignData() {
		return signData;
	}
	public void setSignData(DERBitString signData) {
		this.signData = signData;
	}
	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(cert);
		v.add(signatureAlgorithm);
		v.add(signData);
		return new DERSequence(v);
	}
	
}
