/*
 * Models a sealing result: a version INTEGER; optional image content, certificate set and CRL set
 * under context tags 0 to 2; and a SignerInfo sequence, all mapped to and from one ASN.1 SEQUENCE.
 * Parsing sorts each element by its ASN.1 type rather than its position and hands any plain
 * SEQUENCE to SignerInfo.getInstance, so SignerInfo's parser runs nested inside this one. Encoding
 * writes the version first, then whichever tagged parts are non-null, then the signer info last.
 */
package com.quasadex.seseal.tx.signature.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1Set;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DERTaggedObject;

public class SealResult extends ASN1Object {

    //version（INTEGER）：版本号;
    private ASN1Integer version;
    //content[0]（OCTET-STRING）：[可选]模拟印章图片数据
    private DEROctetString content;
    //certificate[1]（certificate）：证书列表;[可选
    private ASN1Set certificates;
    //crl[2]（ANY）：证书吊销列表;[可选
    private ASN1Set crls;
    //singerInfo（SingerInfo）：签名者权限组
    private SignerInfo signerInfo;

    public void setVersion(ASN1Integer version) {
        this.version = version;
    }

    public void setContent(DEROctetString content) {
        this.content = content;
    }

    public void setCertificates(ASN1Set certificates) {
        this.certificates = certificates;
    }

    public void setCrls(ASN1Set crls) {
        this.crls = crls;
    }

    public void setSignerInfo(SignerInfo signerInfo) {
        this.signerInfo = signerInfo;
    }

    public ASN1Integer getVersion() {
        return version;
    }

    public DEROctetString getContent() {
        return content;
    }

    public ASN1Set getCertificates() {
        return certificates;
    }

    public ASN1Set getCrls() {
        return crls;
    }

    public SignerInfo getSignerInfo() {
        return signerInfo;
    }


    private SealResult(ASN1Sequence seq) {
        ASN1Primitive obj;
        Enumeration enume = seq.getObjects();


        // Type checks run in turn on each element: an INTEGER becomes the version, a tagged object
        // is sorted by tag number, and an untagged SEQUENCE becomes the signer info. A later
        // element of the same kind replaces an earlier one.
        while(enume.hasMoreElements()) {
            obj = (ASN1Primitive)enume.nextElement();

            if(obj instanceof ASN1Integer){
                version = (ASN1Integer)obj;
            }

            if (obj instanceof ASN1TaggedObject) {
                ASN1TaggedObject taggedObj = (ASN1TaggedObject)obj;

            if(taggedObj.getTagNo()==0){
                // Tag 0 is unwrapped with getObject and then read as an octet string.
                content = (DEROctetString) DEROctetString.getInstance(taggedObj.getObject());
            }
            if(taggedObj.getTagNo()==1){
                // Tags 1 and 2 are read with the explicit flag false, as implicitly tagged SETs.
                ASN1Set set = (ASN1Set)ASN1Set.getInstance(taggedObj, false);

                certificates = set;
            }
            if(taggedObj.getTagNo()==2){
                ASN1Set set = ASN1Set.getInstance(taggedObj, false);

                crls = set;
            }

            }

            // A tagged object is not an ASN1Sequence, so only an untagged sequence reaches this
            // branch.
            if (obj instanceof ASN1Sequence){
               signerInfo = SignerInfo.getInstance(obj);
            }

        }
    }

    public SealResult(){

    }


    /**
     * Returns an existing SealResult as is, null for null, and otherwise parses the input as a
     * sequence.
     */
    public static SealResult getInstance(Object o) {
        if (o instanceof SealResult) {
            return (SealResult)o;
        } else if (o != null) {
            return new SealResult(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    /**
     * The version and signer info are added unconditionally, while the three tagged parts are
     * optional. Each tagged part is written with the explicit flag false, so the context tag
     * replaces the inner type's own tag.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.version);
        if(this.content != null) {

            DERTaggedObject tag = new DERTaggedObject(false, 0, content);
            v.add(tag);
        }
        if(this.certificates !=null) {

            DERTaggedObject tag = new DERTaggedObject(false, 1, certificates);
            v.add(tag);
        }
        if(this.crls !=null) {

            DERTaggedObject tag = new DERTaggedObject(false, 2, crls);
            v.add(tag);
        }
            // Signer info goes last, after any tagged parts.
            v.add(signerInfo);
        return new DERSequence(v);
    }
}
