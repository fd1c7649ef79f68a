/*
 * Runs single-call asymmetric encryption or decryption through a PKCS#11 session, with the
 * direction fixed when the object is constructed.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

public class AsymCrypterPkcs11 implements AsymCrypter
{
    private Session session;
    /**
     * True routes data to session.encrypt; false routes it to session.decrypt.
     */
    private boolean encrypt;
    
    public AsymCrypterPkcs11(Session session, boolean encrypt)
    {
        this.session = session;
        this.encrypt = encrypt;
    }
    
    @Override
    public byte[] crypt(byte[] data) throws AsymCryptException
    {
        try
        {
            // Under PKCS#11, the matching encrypt or decrypt operation must already be initialised
            // on this session.
            return encrypt ? session.encrypt(data) : session.decrypt(data);
        }
        catch (TokenException ex)
        {
            // Token failures are wrapped, so callers only handle AsymCryptException.
            throw new AsymCryptException(ex);
        }
    }
}
