/*
 * Delegates every certificate check to the platform's default X509 trust manager, which the
 * constructor obtains from a factory initialised with the default trust store.
 */
package com.quasadex.seseal;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 验章服务器的证书信任管理：按平台信任的根证书检查服务器证书链
 */
public class TXX509TrustManager implements X509TrustManager {
	private final X509TrustManager platform;

	public TXX509TrustManager() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trusted certificates.
		tmf.init((KeyStore) null);
		X509TrustManager found = null;
		// If several X509TrustManagers are returned, the last one found is kept.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
			}
		}
		platform = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Each check passes through unchanged, so a chain the platform rejects throws
		// CertificateException here as well.
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
