/*
 * Produces and checks SM3WithSM2 signatures as a JCE SignatureSpi. Both init methods derive key
 * parameters, hand them to SM2DefaultSigner and compute Z from the default ID, the curve and the
 * public key, leaving the digest primed with Z so that updates hash Z || M. engineSign and
 * engineVerify finish that hash into e and feed Z back in at once, so the same key can handle
 * another message without a new init. Signatures travel as DER SEQUENCE { r, s }.
 */
package com.tellafen.ext.signature.sm2;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org2.bouncycastle.asn1.ASN1Encodable;
import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.crypto.Digest;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.ECPublicKeyParameters;
import org2.bouncycastle.crypto.params.ParametersWithRandom;
import org2.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org2.bouncycastle.math.ec.ECPoint;
import org3.bouncycastle.util.BigIntegers;

/**
 * Signature "SM3WithSM2" (GM/T 0009): e = SM3(Z || M) with Z = SM3(ENTL || ID || a || b || xG || yG
 * || xA || yA) and the default user ID; the signature is DER SEQUENCE { INTEGER r, INTEGER s }.
 * After initialisation digest already holds Z.
 */
public class SM3WithSM2Signature extends SignatureSpi {
	/**
	 * The 16-byte default ID; its length in bits, 128, is hashed ahead of it as ENTL.
	 */
	private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

	protected Digest digest = new SM3();
	private final SM2DefaultSigner signer = new SM2DefaultSigner();
	/**
	 * Z for the current key, kept so it can be fed in again after each doFinal.
	 */
	private byte[] z;

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		ECPublicKeyParameters key = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(publicKey);
		signer.init(false, key);
		start(key.getParameters(), key.getQ());
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		ECPrivateKeyParameters key = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(privateKey);
		// A SecureRandom given to initSign goes to the signer for choosing k.
		signer.init(true, appRandom == null ? key : new ParametersWithRandom(key, appRandom));
		// A private key carries no public point, so Q is recomputed as dG to build Z.
		start(key.getParameters(), key.getParameters().getG().multiply(key.getD()));
	}

	private void start(ECDomainParameters dp, ECPoint q) {
		digest.reset();
		// ENTL is the ID's bit length as two big-endian bytes: 16 * 8 = 128 gives 0x00, 0x80.
		digest.update((byte) (DEFAULT_ID.length * 8 >> 8));
		digest.update((byte) (DEFAULT_ID.length * 8));
		digest.update(DEFAULT_ID, 0, DEFAULT_ID.length);
		// Every value is hashed as a fixed-width field, 32 bytes each on a 256-bit curve, padded
		// on the left with zeros.
		int size = (dp.getCurve().getFieldSize() + 7) / 8;
		BigInteger[] values = { dp.getCurve().getA().toBigInteger(), dp.getCurve().getB().toBigInteger(),
				dp.getG().getX().toBigInteger(), dp.getG().getY().toBigInteger(),
				q.getX().toBigInteger(), q.getY().toBigInteger() };
		for (BigInteger v : values) {
			byte[] b = BigIntegers.asUnsignedByteArray(size, v);
			digest.update(b, 0, b.length);
		}
		z = new byte[digest.getDigestSize()];
		// doFinal both writes Z and resets the digest, so the next line starts the message hash
		// with Z.
		digest.doFinal(z, 0);
		digest.update(z, 0, z.length);
	}

	private byte[] e() {
		byte[] e = new byte[digest.getDigestSize()];
		digest.doFinal(e, 0);
		// doFinal has reset the digest; this puts the Z prefix back for the next message.
		digest.update(z, 0, z.length);
		return e;
	}

	protected void engineUpdate(byte b) {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	protected byte[] engineSign() {
		BigInteger[] rs = signer.generateSignature(e());
		return new DERSequence(new ASN1Encodable[] { new DERInteger(rs[0]), new DERInteger(rs[1]) }).getDEREncoded();
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// e is taken before decoding, so even a malformed signature leaves the digest ready for
		// the next message.
		byte[] e = e();
		try {
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(sigBytes);
			return signer.verifySignature(e, DERInteger.getInstance(seq.getObjectAt(0)).getValue(),
					DERInteger.getInstance(seq.getObjectAt(1)).getValue());
		} catch (Exception ex) {
			// Any decoding failure, including a sequence with fewer than two elements, becomes
			// this one SignatureException.
			throw new SignatureException("error decoding signature bytes.");
		}
	}

	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException("engineGetParameter unsupported");
	}

	/** SM3 as an org2 digest, computed by org3's SM3. */
	private static class SM3 implements Digest {
		private final org3.bouncycastle.crypto.digests.SM3Digest sm3 = new org3.bouncycastle.crypto.digests.SM3Digest();

		public String getAlgorithmName() {
			return sm3.getAlgorithmName();
		}

		public int getDigestSize() {
			return sm3.getDigestSize();
		}

		public void update(byte in) {
			sm3.update(in);
		}

		public void update(byte[] in, int inOff, int len) {
			sm3.update(in, inOff, len);
		}

		public int doFinal(byte[] out, int outOff) {
			return sm3.doFinal(out, outOff);
		}

		public void reset() {
			sm3.reset();
		}
	}
}
