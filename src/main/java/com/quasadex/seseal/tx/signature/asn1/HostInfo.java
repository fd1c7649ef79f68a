/*
 * Describes a host by an optional IP address and MAC address (both IA5 strings) and an optional
 * computer name (UTF-8), converting to and from an ASN.1 SEQUENCE in which each present field has
 * its own context tag, 0, 1 or 2. Objects are built with the setters or the three-argument
 * constructor, or parsed through getInstance, which passes any non-null value that is not already
 * a HostInfo through ASN1Sequence.getInstance to the private constructor. Encoding skips null
 * fields and parsing leaves absent tags null, so every field is optional on both sides.
 */
package com.quasadex.seseal.tx.signature.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DERTaggedObject;
import org3.bouncycastle.asn1.DERUTF8String;

public class HostInfo extends ASN1Object {
    //ip[0]（DERIA5String）：IP地址;[可选
    private DERIA5String ip;
    //macAddress[1]（DERIA5String）：网卡MAC地址;[可选
    private DERIA5String macAddress;
    //computerName[2]（DERUTF8String）：主机名称;[可选
    private DERUTF8String computerName;

    public DERIA5String getIp() {
        return ip;
    }

    public DERIA5String getMacAddress() {
        return macAddress;
    }

    public DERUTF8String getComputerName() {
        return computerName;
    }
    public HostInfo() {
    }

    public void setIp(DERIA5String ip) {
        this.ip = ip;
    }

    public void setMacAddress(DERIA5String macAddress) {
        this.macAddress = macAddress;
    }

    public void setComputerName(DERUTF8String computerName) {
        this.computerName = computerName;
    }

    /**
     * Walks every element and dispatches on tag number, so the order of the input does not matter.
     * Untagged elements and tags above 2 are dropped, and a repeated tag overwrites the earlier
     * value.
     */
    private HostInfo(ASN1Sequence seq) {
        Enumeration enume = seq.getObjects();

        while(enume.hasMoreElements()) {
            Object obj = (ASN1Primitive)enume.nextElement();
            if (obj instanceof ASN1TaggedObject) {
                ASN1TaggedObject taggedObj = (ASN1TaggedObject)obj;

                if(taggedObj.getTagNo()==0){
                    // Read with the explicit flag false, which treats the tagged content as an
                    // implicitly tagged IA5 string.
                    ip = DERIA5String.getInstance(taggedObj,false);
                }
                if(taggedObj.getTagNo()==1){
                    macAddress = DERIA5String.getInstance(taggedObj,false);
                }
                if(taggedObj.getTagNo()==2){
                    // Same implicit reading as the other tags, but as a UTF8 string.
                    computerName = DERUTF8String.getInstance(taggedObj,false);
                }


            }

        }
    }


    /**
     * Constructor from a given details.
     *
     *
     */
    public HostInfo(DERIA5String ip, DERIA5String macAddress, DERUTF8String computerName)
    {
        this.ip = ip;
        this.macAddress = macAddress;
        this.computerName = computerName;
    }



    /**
     * Returns null for null input instead of throwing.
     */
    public static HostInfo getInstance(Object o) {
        if (o instanceof HostInfo) {
            return (HostInfo)o;
        } else if (o != null) {
            return new HostInfo(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    /**
     * Example: with only ip and computerName set, the output is SEQUENCE { [0] ip, [2]
     * computerName }. Tag 1 is simply missing, and a reader still tells the fields apart by their
     * tags.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v=new ASN1EncodableVector();
        if(ip != null){
            DERTaggedObject to = new DERTaggedObject(0, ip);
            v.add(to);
        }
        if(macAddress !=null){
            DERTaggedObject to = new DERTaggedObject(1,this.macAddress);
            v.add(to);
        }
        if(computerName != null){
            DERTaggedObject to = new DERTaggedObject(2,this.computerName);
            v.add(to);
        }
        return new DERSequence(v);
    }
}
