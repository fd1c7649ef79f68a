/*
 * Signals, as a CMSException carrying only a message, that a signer's digest did not match.
 */
package org3.bouncycastle.cms;

public class CMSSignerDigestMismatchException
    extends CMSException
{
    public CMSSignerDigestMismatchException(String msg)
    {
        super(msg);
    }
}
