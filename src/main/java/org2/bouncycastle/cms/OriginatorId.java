/*
 * Identifies a CMS originator certificate by subject key identifier, serial number and issuer
 * string, with value equality and a matching hash so that equal selectors hash alike.
 */
package org2.bouncycastle.cms;

import java.security.cert.X509CertSelector;

import org2.bouncycastle.util.Arrays;

class OriginatorId
    extends X509CertSelector
{
    public int hashCode()
    {
        // Starts from the key-identifier hash and XORs in each field that is present; an absent
        // field leaves the code unchanged, which keeps it consistent with equals.
        int code = Arrays.hashCode(getSubjectKeyIdentifier());

        if (getSerialNumber() != null)
        {
            code ^= getSerialNumber().hashCode();
        }

        if (getIssuerAsString() != null)
        {
            code ^= getIssuerAsString().hashCode();
        }

        return code;
    }

    public boolean equals(
        Object  obj)
    {
        if (!(obj instanceof OriginatorId))
        {
            return false;
        }

        OriginatorId  id = (OriginatorId)obj;

        return Arrays.areEqual(getSubjectKeyIdentifier(), id.getSubjectKeyIdentifier())
                    && equalsObj(getSerialNumber(), id.getSerialNumber())
                    && equalsObj(getIssuerAsString(), id.getIssuerAsString());
    }

    /**
     * Null-tolerant equality: two nulls match, and a null never matches a non-null.
     */
    private boolean equalsObj(
        Object  o1,
        Object  o2)
    {
        if (o1 != null)
        {
            return o1.equals(o2);
        }

        return o2 == null;
    }
}
