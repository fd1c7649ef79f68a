/*
 * Builds a ContentSigner that signs with the certificate's own sign call and refuses a certificate
 * without a container. The algorithm identifier is the SM3_WITH_SM2 OID for SM2 certificates and
 * sha1WithRSAEncryption otherwise. The signer buffers all written content and signs it in one
 * call.
 */
package org2.bouncycastle.operator.tellafen;

import com.tellafen.crypto.Cert;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.RuntimeOperatorException;

/**
 * ContentSigner that signs with the certificate's container (the key stays on its device):
 * SHA1WithRSA for RSA certificates, SM3WithSM2 for SM2 certificates.
 */
public class TellafenContentSignerBuilder {
	private static final ASN1ObjectIdentifier SM3_WITH_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

	public ContentSigner build(final Cert cert) throws OperatorCreationException {
		if (cert.getContainer() == null) {
			throw new OperatorCreationException("no container for the certificate");
		}
		// The RSA identifier carries an explicit DER NULL parameter; the SM2 one has none.
		final AlgorithmIdentifier algId = cert.isSM2Cert() ? new AlgorithmIdentifier(SM3_WITH_SM2)
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
		return new ContentSigner() {
			// Holds every byte written; nothing is signed until getSignature. The buffer is never
			// reset, so later writes add to the same content.
			private ByteArrayOutputStream data = new ByteArrayOutputStream();

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algId;
			}

			public OutputStream getOutputStream() {
				return data;
			}

			public byte[] getSignature() {
				try {
					return cert.sign(data.toByteArray());
				} catch (Exception e) {
					// getSignature cannot declare checked exceptions, so any failure from the
					// certificate is wrapped, keeping its cause.
					throw new RuntimeOperatorException("sign failed: " + e.getMessage(), e);
				}
			}
		};
	}
}
