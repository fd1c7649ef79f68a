/*
 * Builds OutputEncryptor instances that encrypt CMS content through a Device. Each build() call
 * makes a new encryptor, which at construction generates a symmetric key on the device under a
 * fixed name. It then opens an encrypting SymCrypter with that key and records the CMS algorithm
 * identifier for the chosen algorithm name. Callers read the identifier and the raw key for the
 * recipient infos, and wrap their output stream to encrypt the content.
 */
package org3.bouncycastle.cms.tellafen;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.util.SymCrypterOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;

import org3.bouncycastle.asn1.ASN1Encodable;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.DERNull;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.cms.CMSException;
import org3.bouncycastle.operator.GenericKey;
import org3.bouncycastle.operator.OutputEncryptor;

public class TellafenCMSContentEncryptorBuilder {
	private Device device;
	private String alg;

	public TellafenCMSContentEncryptorBuilder(Device device, String alg) {
		this.device = device;
		this.alg = alg;
	}

	public OutputEncryptor build() throws CMSException {
		return new TellafenCMSOutputEncryptor(device, alg);
	}

	private class TellafenCMSOutputEncryptor implements OutputEncryptor {

		/**
		 * All encryptors pass this same name to generateKey.
		 */
		private static final String TEMP_PKCS7_SKEY_NAME = "pkcs7_enc_temp";
		private Device device;
		private String alg;
		private SKey key;
		private SymCrypter crypter;
		private AlgorithmIdentifier algorithmIdentifier;

		TellafenCMSOutputEncryptor(Device device, String alg) throws CMSException {
			this.device = device;
			this.alg = alg;

			try {
				key = device.generateKey(TEMP_PKCS7_SKEY_NAME, alg);
				// The true flag requests encryption; the recipient side passes false when it opens
				// crypters for decryption.
				crypter = device.createSymCrypter(alg, true, key);
				// Passing null parameters makes the identifier carry DERNull. getCMSAlgOID rejects
				// any name other than DES_EDE3_CBC or SM4, and that failure surfaces as a
				// CMSException holding only the cause's message.
				this.algorithmIdentifier = getAlgorithmIdentifier(
						TellafenEnvelopedAlg.getCMSAlgOID(alg), null);
			} catch (Exception e) {
				throw new CMSException(
						"create TellafenCMSOutputEncryptor failed:"
								+ e.getMessage());
			}
		}

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return algorithmIdentifier;
		}

		public OutputStream getOutputStream(OutputStream dOut) {
			// Every stream from this encryptor shares the one crypter created in the constructor.
			return new SymCrypterOutputStream(dOut, crypter);
		}

		public GenericKey getKey() {
			// Exposes the raw key bytes so that key-transport recipient generators can encrypt the
			// content key.
			return new GenericKey(key.getKey());
		}

		private AlgorithmIdentifier getAlgorithmIdentifier(
				ASN1ObjectIdentifier encryptionOID, AlgorithmParameters params)
				throws CMSException {
			ASN1Encodable asn1Params;

			if (params != null) {
				try {
					asn1Params = ASN1Primitive.fromByteArray(params
							.getEncoded("ASN.1"));
				} catch (IOException e) {
					throw new CMSException("cannot encode parameters: "
							+ e.getMessage(), e);
				}
			} else {
				asn1Params = DERNull.INSTANCE;
			}

			return new AlgorithmIdentifier(encryptionOID, asn1Params);
		}

	}
}
