/*
 * Key container on a Device. Boolean flags choose between its signing and encryption key pairs. It
 * covers reading certificates and public keys, importing certificates or key pairs, generating
 * keys, signing and asymmetric crypt. Most key operations declare LoginException, and login
 * accepts either a Login object or no argument.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;

/**
 * 密钥容器：一对签名密钥和一对加密密钥及其证书
 */
public interface Container {
	public Device getDevice();
	public String getType();
	public Cert getCert(boolean isSignCert) throws NoCertExistException;
	public byte[] getPubKey(boolean isSignCert) throws ContainerException;
	public void setCert(boolean isSignCert, Cert cert) throws ImportCertException, LoginException, ConnectionException;
	public void generateKeyPair(int bits) throws GenKeyPairException, LoginException, ConnectionException;
	public Signer createSigner() throws SignException, LoginException, ConnectionException;
	/**
	 * supportSignAlgs and isSupportSignAlg report the algorithm names the container offers, which
	 * callers can check before createSigner(String).
	 */
	public Signer createSigner(String algorithm) throws SignException, LoginException, ConnectionException;
	public AsymCrypter createAsymCrypter(boolean useSignKey) throws AsymCryptException, LoginException, ConnectionException;
	public String[] supportSignAlgs();
	public boolean isSupportSignAlg(String algorithm);
	public void login(Login login) throws LoginException, ConnectionException;
	public void login() throws LoginException, ConnectionException;
	public byte[] signHash(byte[] hash) throws SignException, ConnectionException, LoginException;
	public void importKeyPair(byte[] privateKey, byte[] publicKey) throws ImportKeyPairException, LoginException;
	/**
	 * Takes an encrypted private key together with a wrapped symmetric key, so besides import and
	 * login errors it can fail with asymmetric or symmetric crypt errors.
	 */
	public void importWappedKeyPair(String symAlg, byte[] wrappedSymKey, byte[] encryptedPriKey, byte[] publicKey) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, ConnectionException;
}
