/*
 * Holds an application's name and version as UTF-8 strings and converts them to and from an ASN.1
 * SEQUENCE of context-tagged fields. Values come in through the setters or the two-argument
 * constructor, or by parsing: getInstance sends any non-null argument that is not already an
 * AppInfo through ASN1Sequence.getInstance into the private sequence constructor. toASN1Primitive
 * writes only the fields that are non-null, so either field may be absent from the output.
 */
package com.quasadex.seseal.tx.signature.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DERTaggedObject;
import org3.bouncycastle.asn1.DERUTF8String;

public class AppInfo extends ASN1Object {

    //appName（DERUTF8String）：应用名称;
    private DERUTF8String name;
    //appVersion（DERUTF8String）：应用版本;
    private DERUTF8String version;

    public DERUTF8String getName() {
        return name;
    }

    public void setName(DERUTF8String name) {
        this.name = name;
    }

    public void setVersion(DERUTF8String version) {
        this.version = version;
    }

    public DERUTF8String getVersion() {
        return version;
    }

    public AppInfo() {
    }

    private AppInfo(ASN1Sequence seq) {
        Enumeration enume = seq.getObjects();

        // Elements are matched by tag number, not by position. Untagged elements are skipped, a
        // tag other than 0 or 1 is ignored, and if a tag repeats, the last one wins.
        while(enume.hasMoreElements()) {
            Object obj = (ASN1Primitive)enume.nextElement();
            if (obj instanceof ASN1TaggedObject) {
                ASN1TaggedObject taggedObj = (ASN1TaggedObject)obj;

                // Both fields are read with the explicit flag false, that is, as implicitly tagged
                // UTF8 strings.
                if(taggedObj.getTagNo()==0){
                    name = DERUTF8String.getInstance(taggedObj,false);
                }
                if(taggedObj.getTagNo()==1){
                    version = DERUTF8String.getInstance(taggedObj,false);
                }

                }

            }
    }


    /**
     * Constructor from a given details.
     *
     *
     */
    public AppInfo(DERUTF8String name,DERUTF8String version)
    {
        this.name = name;
        this.version = version;
    }



    /**
     * Returns the argument itself when it is already an AppInfo and null for null; anything else
     * is parsed as a sequence, and input that is not a sequence makes ASN1Sequence.getInstance
     * throw.
     */
    public static AppInfo getInstance(Object o) {
        if (o instanceof AppInfo) {
            return (AppInfo) o;
        } else if (o != null) {
            return new AppInfo(ASN1Sequence.getInstance(o));
        }
        return null;
    }


    /**
     * Tag 0 carries the name and tag 1 the version; with both fields null the result is an empty
     * SEQUENCE.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if(name != null){
            DERTaggedObject to = new DERTaggedObject(0, name);
            v.add(to);
        }
        if (version != null) {
            DERTaggedObject to = new DERTaggedObject(1, version);
            v.add(to);
        }
        return new DERSequence(v);


    }
}
