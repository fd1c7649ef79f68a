/*
 * Top-level seal structure: a DER SEQUENCE of the seal information followed by its signature
 * information. GMSealUtil builds it from the two parts, while parsing goes through getInstance.
 */
package com.quasadex.seseal.gm.seal.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;

/**
 * @ClassName GMSESeal
 * @Description: 电子印章（印章信息与签名信息）
 */
public class GMSESeal extends ASN1Object{
	
	private GMSealInfo sealInfo;
	private GMSignInfo signInfo;
	
	public GMSESeal(GMSealInfo sealInfo,GMSignInfo signInfo) {
        this.sealInfo = sealInfo;
        this.signInfo = signInfo;
    }
    
    /**
     * Each element is decoded through the matching getInstance, so parse errors in the nested
     * parts surface here as exceptions.
     */
    public GMSESeal(ASN1Sequence seq) {
    	Enumeration<Object> emu = seq.getObjects();
    	sealInfo = GMSealInfo.getInstance(emu.nextElement());
    	signInfo = GMSignInfo.getInstance(emu.nextElement());
    }

    /**
     * Unlike the getInstance methods of the nested types, this returns null instead of throwing,
     * both for null input and for any parse failure, so callers must check the result.
     */
    public static GMSESeal getInstance(Object obj) { 
        if (obj instanceof GMSESeal) {  
            return (GMSESeal) obj;  
        } 
        
        if (obj != null) {  
            try {
				ASN1Sequence asn1 = ASN1Sequence.getInstance(obj);
				return new GMSESeal(asn1);
			} catch (Exception e) {
				// 无法解析时返回 null
				return null;
			}
        }
        return null;  
    }

	public GMSealInfo getSealInfo() {
		return sealInfo;
	}

	public void setSealInfo(GMSealInfo sealInfo) {
		this.sealInfo = sealInfo;
	}

	public GMSignInfo getSignInfo() {
		return signInfo;
	}

	public void setSignInfo(GMSignInfo signInfo) {
		this.signInfo = signInfo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector    v = new ASN1EncodableVector();
        
        v.add(sealInfo);
        v.add(signInfo);
        return new DERSequence(v);
	}
}
