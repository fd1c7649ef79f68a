/*
 * Encodes an OCSP service locator as a DER sequence of the issuer name followed, when set, by the
 * locator object.
 */
package org2.bouncycastle.asn1.ocsp;

import org2.bouncycastle.asn1.ASN1Encodable;
import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERObject;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x500.X500Name;

public class ServiceLocator extends ASN1Encodable
{
    X500Name        issuer;
    DERObject       locator;

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        
        v.add(issuer);
        // The locator is optional, so a null value yields a one-element sequence.
        if (locator != null) v.add(locator);
        
        return new DERSequence(v);
    }
}
