/*
 * Decrypts CMS enveloped content for a key-transport recipient. The inherited extractSecretKey
 * recovers the content-encryption key with the asymmetric key passed to the constructor. A
 * decryption-mode content cipher is built from that key once. The returned operator wraps input
 * streams so that reads yield plaintext.
 */
package org3.bouncycastle.cms.bc;

import java.io.InputStream;

import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.cms.CMSException;
import org3.bouncycastle.cms.RecipientOperator;
import org3.bouncycastle.crypto.BufferedBlockCipher;
import org3.bouncycastle.crypto.CipherParameters;
import org3.bouncycastle.crypto.StreamCipher;
import org3.bouncycastle.crypto.io.CipherInputStream;
import org3.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org3.bouncycastle.operator.InputDecryptor;

public class BcRSAKeyTransEnvelopedRecipient
    extends BcKeyTransRecipient
{
    public BcRSAKeyTransEnvelopedRecipient(AsymmetricKeyParameter key)
    {
        super(key);
    }
    
    public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm, final AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey)
        throws CMSException
    {
        // Unlike the KEK variant, the recovered parameters go to the helper uncast, so any
        // CipherParameters type the helper accepts can be used.
        final CipherParameters secretKey = extractSecretKey(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentEncryptionKey);
        final Object dataCipher = EnvelopedDataHelper.createContentCipher(false, secretKey, contentEncryptionAlgorithm);

        return new RecipientOperator(new InputDecryptor()
        {
            public AlgorithmIdentifier getAlgorithmIdentifier()
            {
                return contentEncryptionAlgorithm;
            }

            public InputStream getInputStream(InputStream dataIn)
            {
                // Block and stream ciphers need different CipherInputStream constructors; each
                // call reuses the same cipher object, so streams from one operator share cipher
                // state.
                if (dataCipher instanceof BufferedBlockCipher)
                {
                    return new CipherInputStream(dataIn, (BufferedBlockCipher)dataCipher);
                }
                else
                {
                    return new CipherInputStream(dataIn, (StreamCipher)dataCipher);
                }
            }
        });
    }
}
