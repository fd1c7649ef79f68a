/*
 * Decrypts CMS enveloped content for a key-transport recipient whose private key sits in a
 * container. getRecipientOperator first unwraps the content key with the container's asymmetric
 * crypter, then reads an IV from the content algorithm parameters. It returns an operator whose
 * decryptor wraps the ciphertext stream, either with a symmetric crypter from the container's
 * device or with a JCA cipher from the named provider. The container and provider name are fixed
 * at construction and used by every call.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.util.SymCrypterInputStream;
import com.tellafen.ext.exception.NoSuchAlgException;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.KeyTransRecipient;
import org2.bouncycastle.cms.RecipientOperator;
import org2.bouncycastle.cms.jcajce.EnvelopedDataHelper;
import org2.bouncycastle.jcajce.NamedJcaJceHelper;
import org2.bouncycastle.operator.InputDecryptor;

public class TellafenKeyTransEnvelopedRecipient implements KeyTransRecipient {
	/**
	 * Label under which each unwrapped content key is imported into the device; every import uses
	 * this same name.
	 */
	private static final String	TEMP_PKCS7_SKEY_NAME	= "pkcs7_enc_temp";
	private String providerName;
	private Container container;

	/**
	 * Uses the container that holds the given certificate.
	 */
	public TellafenKeyTransEnvelopedRecipient(Cert cert, String providerName) {
		container = cert.getContainer();
		this.providerName = providerName;
	}
	
	public TellafenKeyTransEnvelopedRecipient(Container container, String providerName) {
		this.container = container;
		this.providerName = providerName;
	}

	/**
	 * Both algorithm identifiers go unused; an asymmetric crypter created with false recovers the
	 * raw content key, and any failure becomes a CMSException carrying only the message.
	 */
	private byte[] extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm,
			AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey) throws CMSException {
		try {
			AsymCrypter crypter = container.createAsymCrypter(false);
			return crypter.crypt(encryptedContentEncryptionKey);
		} catch (Exception e) {
			throw new CMSException(e.getMessage());
		}
	}

	public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm,
			final AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey) throws CMSException {
		try {
			byte[] skey = extractSecretKey(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentEncryptionKey);
			IvParameterSpec iv = null;
			// Only the listed CBC algorithms and one further OID take an IV, read as an OCTET
			// STRING; a DER NULL or absent parameters leave iv null.
			if (contentEncryptionAlgorithm.getParameters() != null) {
				ASN1Object sParams = (ASN1Object) contentEncryptionAlgorithm.getParameters().getDERObject();
				String encAlg = contentEncryptionAlgorithm.getAlgorithm().getId();
				if ((encAlg.equals(CMSEnvelopedDataGenerator.DES_EDE3_CBC) || encAlg.equals("1.3.6.1.4.1.188.7.1.1.2") || encAlg
						.equals(CMSEnvelopedDataGenerator.AES128_CBC) || encAlg.equals(CMSEnvelopedDataGenerator.AES192_CBC) || encAlg
						.equals(CMSEnvelopedDataGenerator.AES256_CBC))) {
					if (!(sParams instanceof DERNull)) {
						iv = new IvParameterSpec(ASN1OctetString.getInstance(sParams).getOctets());
					}
				}
			}
			// An unknown OID stops here with NoSuchAlgException, which the first catch rethrows as
			// is rather than wrapping.
			String alg = TellafenEnvelopedAlg.getAlgByCMSAlgOID(contentEncryptionAlgorithm.getAlgorithm());
			// Device path: the key is imported under the temporary label, and a crypter is created
			// with the IV when one was found; the returned stream then decrypts through that
			// crypter.
			if (TellafenEnvelopedAlg.isDeviceAlg(alg)) {
				SKey secretKey = container.getDevice().importKey(TEMP_PKCS7_SKEY_NAME, TellafenEnvelopedAlg.getSymCrypterAlg(contentEncryptionAlgorithm), skey);
				SymCrypter crypter = null;
				if (iv != null) {
					crypter = container.getDevice().createSymCrypter(TellafenEnvelopedAlg.getSymCrypterAlg(contentEncryptionAlgorithm), false, secretKey,
							iv.getIV());
				} else {
					crypter = container.getDevice().createSymCrypter(TellafenEnvelopedAlg.getSymCrypterAlg(contentEncryptionAlgorithm), false, secretKey);
				}
				final SymCrypter fcrypter = crypter;
				return new RecipientOperator(new InputDecryptor() {
					public AlgorithmIdentifier getAlgorithmIdentifier() {
						return contentEncryptionAlgorithm;
					}

					public InputStream getInputStream(InputStream dataIn) {
						return new SymCrypterInputStream(dataIn, fcrypter);
					}
				});
			} else {
				// Software path: the raw key bytes go into a SecretKeySpec with an empty algorithm
				// name, and the helper builds the cipher from that key and the content algorithm
				// identifier.
				EnvelopedDataHelper contentHelper = new EnvelopedDataHelper(new NamedJcaJceHelper(providerName));
				final SecretKeySpec key = new SecretKeySpec(skey, "");
				final Cipher dataCipher = contentHelper.createContentCipher(key, contentEncryptionAlgorithm);
				return new RecipientOperator(new InputDecryptor() {
					public AlgorithmIdentifier getAlgorithmIdentifier() {
						return contentEncryptionAlgorithm;
					}

					public InputStream getInputStream(InputStream dataIn) {
						// The operator holds the single cipher created above, so every stream it
						// wraps shares that cipher's state.
						return new CipherInputStream(dataIn, dataCipher);
					}
				});
			}
		} catch(NoSuchAlgException e) {
			throw e;
		} catch (Exception e) {
			throw new CMSException("create symCrypter error:" + e.getMessage());
		}
	}
}
