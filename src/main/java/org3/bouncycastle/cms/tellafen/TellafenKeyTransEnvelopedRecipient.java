/*
 * Decrypts CMS enveloped content for a key-transport recipient whose private key lives in a device
 * Container. The encrypted content key is decrypted with the container's asymmetric crypter, any
 * IV is read from the content algorithm's parameters, and the OID is mapped to an algorithm name.
 * That name chooses between two paths: importing the key into the device and decrypting through a
 * SymCrypter, or building a JCE Cipher through EnvelopedDataHelper with the named provider. Either
 * way, the returned operator wraps an input stream so that reads yield plaintext.
 */
package org3.bouncycastle.cms.tellafen;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.util.SymCrypterInputStream;
import com.tellafen.ext3.exception.NoSuchAlgException;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1OctetString;
import org3.bouncycastle.asn1.DERNull;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org3.bouncycastle.cms.CMSException;
import org3.bouncycastle.cms.KeyTransRecipient;
import org3.bouncycastle.cms.RecipientOperator;
import org3.bouncycastle.cms.jcajce.EnvelopedDataHelper;
import org3.bouncycastle.cms.jcajce.NamedJcaJceExtHelper;
import org3.bouncycastle.operator.InputDecryptor;

public class TellafenKeyTransEnvelopedRecipient implements KeyTransRecipient {
	private static final String TEMP_PKCS7_SKEY_NAME = "pkcs7_enc_temp";
	private Container container;
	private String providerName;

	public TellafenKeyTransEnvelopedRecipient(Cert cert, String providerName) {
		// Takes the certificate's container, so decryption uses the private key held with that
		// certificate.
		this.container = cert.getContainer();
		this.providerName = providerName;
	}
	
	public TellafenKeyTransEnvelopedRecipient(Container container, String providerName) {
		this.container = container;
		this.providerName = providerName;
	}

	/**
	 * The key is recovered with the container's asymmetric crypter alone, opened with false for
	 * decryption; any failure becomes a CMSException keeping only the original message.
	 */
	private byte[] extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm,
			AlgorithmIdentifier contentEncryptionAlgorithm,
			byte[] encryptedContentEncryptionKey) throws CMSException {
		byte[] ret;
		try {
			AsymCrypter crypter = container.createAsymCrypter(false);
			ret = crypter.crypt(encryptedContentEncryptionKey);
		} catch (Exception e) {
			throw new CMSException(e.getMessage());
		}

		return ret;
	}

	public RecipientOperator getRecipientOperator(
			AlgorithmIdentifier keyEncryptionAlgorithm,
			final AlgorithmIdentifier contentEncryptionAlgorithm,
			byte[] encryptedContentEncryptionKey) throws CMSException {
		try {
			byte[] skey = extractSecretKey(keyEncryptionAlgorithm,
					contentEncryptionAlgorithm, encryptedContentEncryptionKey);

			IvParameterSpec iv = null;
			if (contentEncryptionAlgorithm.getParameters() != null) {
				ASN1Object sParams = contentEncryptionAlgorithm.getParameters()
						.toASN1Primitive();
				String encAlg = contentEncryptionAlgorithm.getAlgorithm()
						.getId();
				// Only for these listed CBC OIDs is the parameter read as an IV. A DERNull
				// parameter leaves iv null, and a parameter that is neither DERNull nor an octet
				// string makes getInstance throw, which is reported as a CMSException.
				if ((encAlg.equals(CMSEnvelopedDataGenerator.DES_EDE3_CBC)
						|| encAlg.equals("1.3.6.1.4.1.188.7.1.1.2")
						|| encAlg.equals(CMSEnvelopedDataGenerator.AES128_CBC)
						|| encAlg.equals(CMSEnvelopedDataGenerator.AES192_CBC) || encAlg
							.equals(CMSEnvelopedDataGenerator.AES256_CBC))) {
					if (!(sParams instanceof DERNull)) {
						iv = new IvParameterSpec(ASN1OctetString.getInstance(
								sParams).getOctets());
					}
				}
			}

			// An OID outside the mapping throws NoSuchAlgException, which the first catch passes
			// through unwrapped instead of folding it into the generic CMSException.
			String alg = TellafenEnvelopedAlg
					.getAlgByCMSAlgOID(contentEncryptionAlgorithm.getAlgorithm());
			// device algorithms decrypt through the device, others through JCE
			if (TellafenEnvelopedAlg.isDeviceAlg(alg)) {
				// The recovered key bytes are imported under a fixed temporary name, with the
				// crypter algorithm derived from the content OID.
				SKey secretKey = container.getDevice().importKey(
						TEMP_PKCS7_SKEY_NAME,
						TellafenEnvelopedAlg
								.getSymCrypterAlg(contentEncryptionAlgorithm),
						skey);
				SymCrypter crypter;
				// When the parameters gave an IV it is passed to the crypter; otherwise the
				// overload without an IV is called.
				if (iv != null) {
					crypter = container
							.getDevice()
							.createSymCrypter(
									TellafenEnvelopedAlg
											.getSymCrypterAlg(contentEncryptionAlgorithm),
									false, secretKey, iv.getIV());
				} else {
					crypter = container
							.getDevice()
							.createSymCrypter(
									TellafenEnvelopedAlg
											.getSymCrypterAlg(contentEncryptionAlgorithm),
									false, secretKey);
				}

				// Copied to a final local so that the anonymous decryptor can capture it.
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

				// The provider name selects the JCE provider that EnvelopedDataHelper uses to
				// create the decrypting Cipher for the content algorithm.
				EnvelopedDataHelper contentHelper = new EnvelopedDataHelper(
						new NamedJcaJceExtHelper(providerName));
				SecretKeySpec key = new SecretKeySpec(skey, "");
				final Cipher dataCipher = contentHelper
						.createContentCipher(key, contentEncryptionAlgorithm);
				return new RecipientOperator(new InputDecryptor() {
					public AlgorithmIdentifier getAlgorithmIdentifier() {
						return contentEncryptionAlgorithm;
					}

					public InputStream getInputStream(InputStream dataIn) {
						// Every stream from this operator shares the one Cipher, so they share its
						// state.
						return new CipherInputStream(dataIn, dataCipher);
					}
				});
			}

		}catch (NoSuchAlgException e) {
			throw e;
		} catch (Exception e) {
			throw new CMSException("create symCrypter error:" + e.getMessage());
		}
	}
}
