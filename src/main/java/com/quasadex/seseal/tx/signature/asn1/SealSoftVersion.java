/*
 * Holds a seal software type INTEGER and a version UTF-8 string, encoded as a two-element SEQUENCE
 * in that order. Instances come from the no-argument constructor plus the setters, from the
 * two-argument constructor, or from getInstance, which parses any non-null input that is not
 * already a SealSoftVersion as a sequence.
 */
package com.quasadex.seseal.tx.signature.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERUTF8String;

public class SealSoftVersion extends ASN1Object {

    //sealSoftType（INTEGER）：印章类型；
    private ASN1Integer sealSoftType;
    //sealSoftVersion（DERUTF8String）：软件版本号
    private DERUTF8String sealSoftVersion;


    public ASN1Integer getSealSoftType() {
        return sealSoftType;
    }

    public DERUTF8String getSealSoftVersion() {
        return sealSoftVersion;
    }

    public SealSoftVersion(){

    }

    public void setSealSoftType(ASN1Integer sealSoftType) {
        this.sealSoftType = sealSoftType;
    }

    public void setSealSoftVersion(DERUTF8String sealSoftVersion) {
        this.sealSoftVersion = sealSoftVersion;
    }

    /**
     * Both elements are read by position with direct casts, so the input must hold an INTEGER at
     * index 0 and a UTF8String at index 1. Any other type throws ClassCastException, and fewer
     * than two elements fails on getObjectAt.
     */
    private SealSoftVersion(ASN1Sequence seq) {

        this.sealSoftType = (ASN1Integer)seq.getObjectAt(0);
        this.sealSoftVersion =(DERUTF8String) seq.getObjectAt(1);

    }

    /**
     * Constructor from a given details.
     *
     */
    public SealSoftVersion(ASN1Integer sealSoftType, DERUTF8String sealSoftVersion)
    {
        this.sealSoftType = sealSoftType;
        this.sealSoftVersion = sealSoftVersion;
    }



    public static SealSoftVersion getInstance(Object o) {
        if (o instanceof SealSoftVersion) {
            return (SealSoftVersion)o;
        } else if (o != null) {
            return new SealSoftVersion(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    /**
     * Type comes before version, the same order the parsing constructor reads back; nothing here
     * checks for unset fields.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.sealSoftType);
        v.add(this.sealSoftVersion);

        return new DERSequence(v);
    }
}
