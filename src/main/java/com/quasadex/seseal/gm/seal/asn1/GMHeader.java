/*
 * Header of a seal: a DER SEQUENCE of an IA5 identifier, an integer version and an IA5 vendor id,
 * always read and written in that order.
 */
package com.quasadex.seseal.gm.seal.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DERSequence;

/**
 * @ClassName GMHeader
 * @Description: 报文头 
 */
public class GMHeader extends ASN1Object{
	private DERIA5String ID;//标识，固定ES  
	private ASN1Integer version;//版本号  
	private DERIA5String Vid;//厂商标识 
	
	public GMHeader() {
		super();
	}
	/**
	 * Reads elements by position and casts them, so a sequence with another order or other types
	 * fails with a ClassCastException.
	 */
	private GMHeader(ASN1Sequence seq) {
		Enumeration<Object> emu = seq.getObjects();
		ID = (DERIA5String)emu.nextElement();
		version = (ASN1Integer)emu.nextElement();
		Vid = (DERIA5String)emu.nextElement();
	}
	
	/**
	 * An existing GMHeader is returned as is; anything else goes through ASN1Sequence.getInstance
	 * and the positional constructor.
	 */
	public static GMHeader getInstance(Object obj) {
		if (obj instanceof GMHeader) {
			return (GMHeader) obj;
		}else {
			ASN1Sequence asn1 = ASN1Sequence.getInstance(obj);
			return new GMHeader(asn1);
		}
	}
	
	public DERIA5String getID() {
		return ID;
	}
	public void setID(DERIA5String iD) {
		ID = iD;
	}
	public ASN1Integer getVersion() {
		return version;
	}
	public void setVersion(ASN1Integer version) {
		this.version = version;
	}
	public DERIA5String getVid() {
		return Vid;
	}
	public void setVid(DERIA5String vid) {
		Vid = vid;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(ID);
		v.add(version);
		v.add(Vid);
		return new DERSequence(v);
	}
}
