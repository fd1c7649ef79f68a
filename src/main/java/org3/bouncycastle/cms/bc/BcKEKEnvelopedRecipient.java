/*
 * Decrypts CMS enveloped content for a recipient holding a key-encryption key. The inherited
 * extractSecretKey unwraps the content-encryption key with the given unwrapper. A content cipher
 * is then set up once in decryption mode. The returned operator wraps any input stream so that
 * bytes read through it come out decrypted.
 */
package org3.bouncycastle.cms.bc;

import java.io.InputStream;

import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.cms.CMSException;
import org3.bouncycastle.cms.RecipientOperator;
import org3.bouncycastle.crypto.BufferedBlockCipher;
import org3.bouncycastle.crypto.StreamCipher;
import org3.bouncycastle.crypto.io.CipherInputStream;
import org3.bouncycastle.crypto.params.KeyParameter;
import org3.bouncycastle.operator.InputDecryptor;
import org3.bouncycastle.operator.bc.BcSymmetricKeyUnwrapper;

public class BcKEKEnvelopedRecipient
    extends BcKEKRecipient
{
    public BcKEKEnvelopedRecipient(BcSymmetricKeyUnwrapper unwrapper)
    {
        super(unwrapper);
    }

    public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm, final AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey)
        throws CMSException
    {
        // The cast assumes the superclass unwraps to a KeyParameter; any other CipherParameters
        // type throws ClassCastException here.
        final KeyParameter secretKey = (KeyParameter)extractSecretKey(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentEncryptionKey);
        final Object dataCipher = EnvelopedDataHelper.createContentCipher(false, secretKey, contentEncryptionAlgorithm);

        return new RecipientOperator(new InputDecryptor()
        {
            public AlgorithmIdentifier getAlgorithmIdentifier()
            {
                return contentEncryptionAlgorithm;
            }

            public InputStream getInputStream(InputStream dataOut)
            {
                // The helper yields either a block or a stream cipher, and CipherInputStream has a
                // constructor for each; every stream returned shares this one cipher instance and
                // its state.
                if (dataCipher instanceof BufferedBlockCipher)
                {
                    return new CipherInputStream(dataOut, (BufferedBlockCipher)dataCipher);
                }
                else
                {
                    return new CipherInputStream(dataOut, (StreamCipher)dataCipher);
                }
            }
        });
    }
}
