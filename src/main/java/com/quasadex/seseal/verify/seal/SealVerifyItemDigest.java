/*
 * Checks a seal by hashing its to-be-signed bytes and comparing the digest with the stored signed
 * data; a mismatch or an unknown algorithm is reported as a VerifyException.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.verify.VerifyException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

public class SealVerifyItemDigest implements ISealVerifyItem{

	@Override
	public boolean needVerify(ISealParser seal, int[] verifyItems) {
		// Always false, so a caller that asks needVerify never selects this item; SealVerifyLocal
		// calls verify directly instead.
		return false;
	}

	public void verify(String signatureAlgorithmName,byte[] tbsSign,byte[] signedData) throws VerifyException {
		MessageDigest md;
		try {
			// The BC provider is tried first; if it is not registered, the NoSuchProviderException
			// branch retries with the default providers.
			md = MessageDigest.getInstance(signatureAlgorithmName,"BC");
			byte[] summary = md.digest(tbsSign);
			if(!Arrays.equals(summary, signedData)){
				throw new VerifyException(-2146500517, "签章已被篡改");
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// An algorithm the provider does not know is reported with the same code and message
			// as a digest mismatch.
			throw new VerifyException(-2146500517, "签章已被篡改");
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			try {
				md = MessageDigest.getInstance(signatureAlgorithmName);
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
				throw new VerifyException(-2146500517, "签章已被篡改");
			}
			byte[] summary = md.digest(tbsSign);
			if(!Arrays.equals(summary, signedData)){
				throw new VerifyException(-2146500517, "签章已被篡改");
			}
		}
	}

}
