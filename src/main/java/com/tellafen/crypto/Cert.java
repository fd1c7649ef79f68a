/*
 * Certificate interface that combines parsed X.509 data, such as subject, issuer, validity, serial
 * and key type, with signing, signature verification and asymmetric crypt operations. Operations
 * that need key access declare login, connection and detached-container failures. Instances come
 * from ObjectFactory and are filled by one of the parse overloads.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * 数字证书
 */
public interface Cert {
	/**
	 * Creator joins construction and parsing, so the Cert it returns is already parsed. A parse
	 * failure propagates out of create instead of leaving an unparsed Cert behind.
	 */
	public static class Creator {
		public static Cert create(Context context, String certBase64) throws CryptoException {
			Cert cert = ObjectFactory.getInstance(context).createCert();
			cert.parse(certBase64);
			return cert;
		}
	}

	public X509Certificate getX509Certificate();
	public Container getContainer();
	public void parse(InputStream certInputStream) throws CertException;
	public void parse(byte[] certBytes) throws CertException;
	public void parse(String certBase64Str) throws CertException;
	public String getCertB64() throws CertException;
	public boolean isSignCert();
	public boolean isEncryptCert();
	public DN getSubjectDN();
	public DN getIssuerDN();
	public String getNotBeforeDateString();
	public String getNotAfterDateString();
	public int getVersion();
	public Date getNotBefore();
	public Date getNotAfter();
	public BigInteger getSerialNumber();
	public String getSubject();
	public String getSubjectItem(int item, int index);
	public String getSubjectItem(String item, int index);
	public String getIssuer();
	public String getIssuerItem(int item, int index);
	public String getIssuerItem(String item, int index);
	public String getSubjectSameWithSignCtrl();
	public String getIssuerSameWithSignCtrl();
	public boolean verify(Cert issuer);
	public boolean isRSACert();
	public boolean isSM2Cert();
	public String getPubKeyB64();
	public String getPubKeyType();
	public Verifier createExtVerifier(String alg) throws VerifyException;
	/**
	 * The signer, crypter, sign and crypt methods may fail with login, connection or
	 * detached-container errors. createExtVerifier and verifySignature declare only
	 * VerifyException.
	 */
	public Signer createSigner(String alg) throws SignException, CertDetachedContainerException, LoginException, ConnectionException;
	public Signer createSigner() throws SignException, CertDetachedContainerException, LoginException, ConnectionException;
	public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException;
	/**
	 * createExtEnAsymCrypter and extAsymEnCrypt declare only AsymCryptException, with no login or
	 * connection failures, unlike createAsymCrypter.
	 */
	public AsymCrypter createExtEnAsymCrypter() throws AsymCryptException;
	public byte[] extAsymEnCrypt(byte [] indata) throws AsymCryptException;
	public byte[] sign(String alg, byte[] indata) throws SignException, CertDetachedContainerException, LoginException, ConnectionException;
	public byte[] sign(byte[] indata) throws SignException, CertDetachedContainerException, LoginException, ConnectionException;
	public boolean verifySignature(String alg, byte[] indata, byte[] signdata) throws VerifyException;
	public byte[] crypt(boolean isEncrypt, byte[] data) throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException;
}
