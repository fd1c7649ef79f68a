/*
 * Implements SM2 public-key encryption as a JCE CipherSpi. engineInit picks the direction from the
 * mode and the kind of key, works out the coordinate width and sets up org3's SM2 engine. The
 * update calls only buffer input. doFinal runs the whole buffer through the engine at once and
 * converts between the engine's C1C3C2 byte string and the DER SEQUENCE of x, y, hash and cipher.
 * An init call must come before any update or doFinal.
 */
package com.tellafen.ext.crypto.sm2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.crypto.engines.SM2Engine;
import org3.bouncycastle.crypto.params.ECKeyParameters;
import org3.bouncycastle.crypto.params.ParametersWithRandom;
import org3.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org3.bouncycastle.util.BigIntegers;

/**
 * Cipher "SM2" (GM/T 0003.4), computed by org3's SM2 engine. The cipher text is the GM/T 0009
 * structure SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipher }.
 */
public class SM2Cipher extends CipherSpi {
	/**
	 * C1C3C2 puts the 32-byte SM3 hash straight after the point, which is the order in which the
	 * DER fields are cut out and rebuilt below.
	 */
	private final SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
	/**
	 * Holds all input between init and doFinal, because the engine takes the message in one piece;
	 * both init and each doFinal empty it.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private boolean encrypt;
	/**
	 * Bytes per curve coordinate, set by init: 32 for a 256-bit field such as sm2p256v1.
	 */
	private int size;

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("can't support mode " + mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("padding not available with SM2");
	}

	protected int engineGetBlockSize() {
		return 0;
	}

	protected int engineGetOutputSize(int inputLen) {
		// A generous estimate, not the exact length: the buffered and new input, 4 * size for the
		// two coordinates with room to spare, and 64 more for the hash and DER tags. For 10 input
		// bytes on a 256-bit curve it gives 10 + 128 + 64 = 202.
		return buffer.size() + inputLen + 4 * size + 64;
	}

	protected byte[] engineGetIV() {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// WRAP_MODE counts as encryption; every other mode, UNWRAP_MODE included, decrypts.
		encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
		ECKeyParameters params;
		if (encrypt && key instanceof PublicKey) {
			params = (ECKeyParameters) ECUtil.generatePublicKeyParameter((PublicKey) key);
		} else if (!encrypt && key instanceof PrivateKey) {
			params = (ECKeyParameters) ECUtil.generatePrivateKeyParameter((PrivateKey) key);
		} else {
			throw new InvalidKeyException("SM2 needs a public key to encrypt and a private key to decrypt");
		}
		// Rounds the field size up to whole bytes: (256 + 7) / 8 = 32.
		size = (params.getParameters().getCurve().getFieldSize() + 7) / 8;
		// Only encryption needs randomness, for the ephemeral key; a fresh SecureRandom is used
		// when the caller passed null.
		engine.init(encrypt, encrypt ? new ParametersWithRandom(params, random != null ? random : new SecureRandom()) : params);
		// Drops any input left over from an earlier, unfinished use.
		buffer.reset();
	}

	/**
	 * Any algorithm parameters are ignored, because this cipher takes none.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buffer.write(input, inputOffset, inputLen);
		// Nothing is output until doFinal.
		return new byte[0];
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		buffer.write(input, inputOffset, inputLen);
		return 0;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
		// A null input lets doFinal process only the bytes already buffered.
		if (input != null) {
			buffer.write(input, inputOffset, inputLen);
		}
		byte[] data = buffer.toByteArray();
		// The buffer is emptied before processing, so after a failure below the cipher still
		// starts fresh under the same key.
		buffer.reset();
		try {
			if (encrypt) {
				byte[] c = engine.processBlock(data, 0, data.length);  // 04 || x || y || hash || cipher
				ASN1EncodableVector v = new ASN1EncodableVector();
				// Slices the engine output. Byte 0 is the point tag 04, x is at 1..size and y is
				// at size+1..2*size; for size 32 that is bytes 1-32 and 33-64. BigInteger(1, ...)
				// keeps both values positive.
				v.add(new DERInteger(new BigInteger(1, Arrays.copyOfRange(c, 1, 1 + size))));
				v.add(new DERInteger(new BigInteger(1, Arrays.copyOfRange(c, 1 + size, 1 + 2 * size))));
				// The next 32 bytes are the SM3 hash (65-96 for size 32); the rest is the cipher
				// text, as long as the message.
				v.add(new DEROctetString(Arrays.copyOfRange(c, 1 + 2 * size, 33 + 2 * size)));
				v.add(new DEROctetString(Arrays.copyOfRange(c, 33 + 2 * size, c.length)));
				return new DERSequence(v).getDEREncoded();
			}
			// Decryption reverses this by rebuilding 04 || x || y || hash || cipher. x and y are
			// left-padded to size bytes because DER integers drop leading zero bytes.
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(data);
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			c.write(4);
			c.write(BigIntegers.asUnsignedByteArray(size, DERInteger.getInstance(seq.getObjectAt(0)).getValue()));
			c.write(BigIntegers.asUnsignedByteArray(size, DERInteger.getInstance(seq.getObjectAt(1)).getValue()));
			c.write(ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets());
			c.write(ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
			return engine.processBlock(c.toByteArray(), 0, c.size());
		} catch (Exception e) {
			// Any parsing or engine failure, a hash mismatch included, becomes the
			// BadPaddingException that Cipher.doFinal callers expect for bad cipher text.
			throw new BadPaddingException("unable to " + (encrypt ? "encrypt" : "decrypt") + ": " + e.getMessage());
		}
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, BadPaddingException {
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		// The length is checked only after computing, so when this throws, the buffered input has
		// already been used up.
		if (outputOffset + out.length > output.length) {
			throw new ShortBufferException("output buffer too short");
		}
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}
}
