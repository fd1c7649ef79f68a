/*
 * Pairs a digest algorithm object identifier with the digest bytes and maps the pair to and from a
 * two-element ASN.1 SEQUENCE, with the algorithm first. getInstance returns an existing instance
 * unchanged, null for null, and otherwise parses the argument through the private sequence
 * constructor.
 */
package com.quasadex.seseal.tx.signature.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;

public class ContentDigest extends ASN1Object {

    //digestAlgorithmIdentifier（OBUECT-IDENTIFIER）：摘要算法标识;
    private ASN1ObjectIdentifier digestAlgorithm;
    //digest（OCTET-STRING）：摘要值
    private DEROctetString digest;

    public ASN1ObjectIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public DEROctetString getDigest() {
        return digest;
    }

    /**
     * Reads by position: element 0 must convert to an object identifier, and element 1 is cast
     * directly, so anything other than a DER octet string there raises ClassCastException; a
     * sequence with fewer than two elements fails on getObjectAt.
     */
    private ContentDigest(ASN1Sequence seq) {

        this.digestAlgorithm = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
        this.digest =(DEROctetString) seq.getObjectAt(1);

    }

    /**
     * Constructor from a given details.
     *
     */
    public ContentDigest(ASN1ObjectIdentifier digestAlgorithm, DEROctetString digest)
    {
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest;
    }



    public static ContentDigest getInstance(Object o) {

        if (o instanceof ContentDigest) {
            return (ContentDigest)o;
        } else if (o != null) {
            return new ContentDigest(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    /**
     * The algorithm must come before the digest to match the positions the parsing constructor
     * reads.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(digestAlgorithm);
        v.add(digest);
        return new DERSequence(v);
    }
}
