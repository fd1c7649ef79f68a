/*
 * CMSException subtype, built from a message alone, for a verifier certificate judged not valid.
 */
package org3.bouncycastle.cms;

public class CMSVerifierCertificateNotValidException
    extends CMSException
{
    public CMSVerifierCertificateNotValidException(String msg)
    {
        super(msg);
    }
}
