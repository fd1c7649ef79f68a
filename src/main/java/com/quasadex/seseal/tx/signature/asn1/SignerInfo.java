/*
 * Carries a signer's authenticated attributes, followed by an optional signature algorithm,
 * signature value and unauthenticated attributes under context tags 0, 1 and 2, mapped to and from
 * an ASN.1 SEQUENCE. The attributes sequence is read by position and must come first; the rest are
 * found by tag number. SealResult passes its untagged inner sequence here through getInstance, and
 * instances built by hand are filled with the setters before toASN1Primitive is called.
 */
package com.quasadex.seseal.tx.signature.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DERTaggedObject;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignerInfo extends ASN1Object {

    //authenticatedAttributes（authenticatedAttribute）：签名者的属性集合
    private ASN1Sequence authenticatedAttributes;
    //signAlgorithm[0]（OBJECT-IDENTIFIER）：签名算法;[可选
    private AlgorithmIdentifier signAlgorithm;
    //signature[1]（OCTET-STRING）：签名值;[可选
    private DEROctetString signature;
    //unauthenticated[2]（UnauthenticatedAttributes）：无签名字节数据，如时间戳签名;[可选
    private ASN1Sequence unauthenticatedAttributes;

    public void setAuthenticatedAttributes(ASN1Sequence authenticatedAttributes) {
        this.authenticatedAttributes = authenticatedAttributes;
    }

    public void setSignAlgorithm(AlgorithmIdentifier signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public void setSignature(DEROctetString signature) {
        this.signature = signature;
    }

    public void setUnauthenticatedAttributes(ASN1Sequence unauthenticatedAttributes) {
        this.unauthenticatedAttributes = unauthenticatedAttributes;
    }

    public ASN1Sequence getAuthenticatedAttributes() {
        return authenticatedAttributes;
    }

    public AlgorithmIdentifier getSignAlgorithm() {
        return signAlgorithm;
    }

    public DEROctetString getSignature() {
        return signature;
    }

    public ASN1Sequence getUnauthenticatedAttributes() {
        return unauthenticatedAttributes;
    }

    private SignerInfo(ASN1Sequence seq) {
        Enumeration enume = seq.getObjects();

        // The first element is always taken as the SEQUENCE of authenticated attributes. An empty
        // input sequence makes nextElement throw, and a first element that is not a sequence makes
        // ASN1Sequence.getInstance throw.
        authenticatedAttributes = ASN1Sequence.getInstance(enume.nextElement());

        while(enume.hasMoreElements()) {
            Object obj = (ASN1Primitive)enume.nextElement();
            if (obj instanceof ASN1TaggedObject) {
                ASN1TaggedObject taggedObj = (ASN1TaggedObject)obj;

                if(taggedObj.getTagNo()==0){
                    // Only the algorithm OID is read from the unwrapped tag 0, so the resulting
                    // AlgorithmIdentifier carries no parameters.
                    signAlgorithm = new AlgorithmIdentifier(ASN1ObjectIdentifier.getInstance(taggedObj.getObject()));

                }
                if(taggedObj.getTagNo()==1){
                    // Tag 1 is unwrapped with getObject and then read as an octet string.
                    signature = (DEROctetString) DEROctetString.getInstance(taggedObj.getObject());
                }
                if(taggedObj.getTagNo()==2){
                    // Tag 2 is read as an implicitly tagged SEQUENCE, with the explicit flag
                    // false.
                    unauthenticatedAttributes = ASN1Sequence.getInstance(taggedObj, false);
                }

            }
        }
    }

    public SignerInfo() {

    }

    /**
     * Returns an existing SignerInfo unchanged, null for null, and otherwise parses the input as a
     * sequence.
     */
    public static SignerInfo getInstance(Object o) {
        if (o instanceof SignerInfo) {
            return (SignerInfo)o;
        } else if (o != null) {
            return new SignerInfo(ASN1Sequence.getInstance(o));
        }

        return null;
    }



    /**
     * The attributes go first and unconditionally. Tag 0 is written with the default explicit
     * tagging and holds just the OID, which matches the parser's OID-only read; tags 1 and 2 are
     * written implicitly with the explicit flag false.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(authenticatedAttributes);
        if(signAlgorithm != null) {

            DERTaggedObject to = new DERTaggedObject(0, signAlgorithm.getAlgorithm());
            v.add(to);
        }

        if(signature != null) {

            DERTaggedObject to = new DERTaggedObject(false, 1, this.signature);
            v.add(to);
        }
        if(unauthenticatedAttributes != null) {

            DERTaggedObject to = new DERTaggedObject(false, 2, unauthenticatedAttributes);
            v.add(to);
        }
        return new DERSequence(v);
    }
}
