/*
 * Picture part of a seal: a DER SEQUENCE of the image type as IA5 text, the raw image bytes as an
 * octet string, then width and height as integers. Instances are filled through setters when a
 * seal is built, or parsed from a sequence through getInstance.
 */
package com.quasadex.seseal.gm.seal.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;

/**
* @ClassName GMPictrueInfo
* @Description: 图片信息
*/
public class GMPictrueInfo extends ASN1Object{
	private DERIA5String type;//图片类型 
	private DEROctetString data;//图片数据 
	private ASN1Integer width;//图片宽度 
	private ASN1Integer height;//图片高度 
	
	public GMPictrueInfo() {
		super();
	}
	
	/**
	 * Takes the first four elements by position with casts; further elements are ignored, and a
	 * type mismatch throws ClassCastException.
	 */
	private GMPictrueInfo(ASN1Sequence seq) {
		Enumeration<Object> emu = seq.getObjects();
		type = (DERIA5String)emu.nextElement();
		data = (DEROctetString)emu.nextElement();
		width = (ASN1Integer)emu.nextElement();
		height = (ASN1Integer)emu.nextElement();
	}
	
	public static GMPictrueInfo getInstance(Object obj) {
		if(obj instanceof GMPictrueInfo) {
			return (GMPictrueInfo)obj;
		}else {
			ASN1Sequence asn1 = ASN1Sequence.getInstance(obj);
			return new GMPictrueInfo(asn1);
		}
	}
	
	public DERIA5String getType() {
		return type;
	}



	public void setType(DERIA5String type) {
		this.type = type;
	}



	public DEROctetString getData() {
		return data;
	}



	public void setData(DEROctetString data) {
		this.data = data;
	}



	public ASN1Integer getWidth() {
		return width;
	}



	public void setWidth(ASN1Integer width) {
		this.width = width;
	}



	public ASN1Integer getHeight() {
		return height;
	}



	public void setHeight(ASN1Integer height) {
		this.height = height;
	}



	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(type);
		v.add(data);
		v.add(width);
		v.add(height);
		return new DERSequence(v);
	}
	
	
}
