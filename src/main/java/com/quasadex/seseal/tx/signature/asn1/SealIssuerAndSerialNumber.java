/*
 * Identifies a seal signer's certificate by the issuer's distinguished name plus a serial number,
 * encoded as a two-element SEQUENCE in that order. Instances come from the public constructor or
 * from getInstance, which parses any non-null input that is not already this type as a sequence.
 */
package com.quasadex.seseal.tx.signature.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.x500.X500Name;

//印章签名人证书信息
public class SealIssuerAndSerialNumber extends ASN1Object {

    //Issuer（Name）：印章的颁发者；
    private X500Name Issuer;
    //certificate（INTEGLR）：证书序列号;
    private ASN1Integer SerialNumber;

    public X500Name getIssuer() {
        return Issuer;
    }

    public ASN1Integer getSerialNumber() {
        return SerialNumber;
    }



    /**
     * Reads by position: element 0 goes through X500Name.getInstance and element 1 is cast, so a
     * second element that is not an INTEGER throws ClassCastException.
     */
    private SealIssuerAndSerialNumber(ASN1Sequence seq) {

        this.Issuer = X500Name.getInstance(seq.getObjectAt(0));
        this.SerialNumber =(ASN1Integer)seq.getObjectAt(1);
    }

    /**
     * Constructor from a given details.
     *
     */
    public SealIssuerAndSerialNumber(X500Name Issuer, ASN1Integer certificate)
    {
        // The parameter named certificate is stored as the serial number.
        this.Issuer = Issuer;
        this.SerialNumber = certificate;
    }



    public static SealIssuerAndSerialNumber getInstance(Object o) {
        if (o instanceof SealIssuerAndSerialNumber) {
            return (SealIssuerAndSerialNumber)o;
        } else if (o != null) {
            return new SealIssuerAndSerialNumber(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    /**
     * Issuer comes before serial number, the order the parsing constructor expects.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(Issuer);
        v.add(SerialNumber);

        return new DERSequence(v);
    }
}
