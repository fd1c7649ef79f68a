/*
 * Computes and checks SM2 signatures on an already hashed value e. init stores the key and a
 * random source. generateSignature needs a private key and verifySignature needs a public one,
 * since each casts the stored key to that type, and init must come first.
 */
package com.tellafen.ext.signature.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org2.bouncycastle.crypto.CipherParameters;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECKeyParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.ECPublicKeyParameters;
import org2.bouncycastle.crypto.params.ParametersWithRandom;
import org2.bouncycastle.math.ec.ECPoint;

/**
 * SM2 signature (GM/T 0003.2) over a digest e = SM3(Z || M) that the caller has computed.
 * Signs with ECPrivateKeyParameters, verifies with ECPublicKeyParameters.
 */
public class SM2DefaultSigner {
	private ECKeyParameters key;
	private SecureRandom random;

	public void init(boolean forSigning, CipherParameters param) {
		if (param instanceof ParametersWithRandom) {
			random = ((ParametersWithRandom) param).getRandom();
			param = ((ParametersWithRandom) param).getParameters();
		} else {
			// Without a supplied random source, a new SecureRandom supplies each signature's k.
			random = new SecureRandom();
		}
		key = (ECKeyParameters) param;
	}

	/** Returns {r, s}. */
	public BigInteger[] generateSignature(byte[] e) {
		ECDomainParameters dp = key.getParameters();
		BigInteger n = dp.getN();
		BigInteger d = ((ECPrivateKeyParameters) key).getD();
		BigInteger ee = new BigInteger(1, e);
		for (;;) {
			// Draws k with the bit length of n and rejects 0 and values ≥ n, so k falls in [1,
			// n-1].
			BigInteger k = new BigInteger(n.bitLength(), random);
			if (k.signum() == 0 || k.compareTo(n) >= 0) {
				continue;
			}
			// r = (e + x1) mod n, where x1 is the x-coordinate of kG.
			BigInteger r = ee.add(dp.getG().multiply(k).getX().toBigInteger()).mod(n);
			// r = 0 or r + k = n makes the signature unusable, so a new k is drawn.
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			// s = (1 + d)^-1 · (k − r·d) mod n; the final mod brings a negative k − r·d back into
			// [0, n-1].
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				return new BigInteger[] { r, s };
			}
		}
	}

	public boolean verifySignature(byte[] e, BigInteger r, BigInteger s) {
		ECDomainParameters dp = key.getParameters();
		BigInteger n = dp.getN();
		// Both r and s must lie in [1, n-1].
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		// t = (r + s) mod n; when t is 0 the check below would no longer involve the public key.
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		// Computes (x1, y1) = sG + tQ; a valid signature gives back r = (e + x1) mod n.
		ECPoint p = dp.getG().multiply(s).add(((ECPublicKeyParameters) key).getQ().multiply(t));
		return !p.isInfinity() && new BigInteger(1, e).add(p.getX().toBigInteger()).mod(n).equals(r);
	}
}
