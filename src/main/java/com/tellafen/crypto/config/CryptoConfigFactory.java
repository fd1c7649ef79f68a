/*
 * Abstract source of CryptoConfig objects, obtained per context from ObjectFactory. A
 * configuration is read either from a given stream or from the assistor; the richer assistor form
 * also takes a CryptoConfigListener that handles missing, unparsable or version-failed
 * configuration, and a VersionChecker, so it can end in VersionCheckException or PendingException.
 */
package com.tellafen.crypto.config;

import android.content.Context;

import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;

import java.io.InputStream;

/**
 * 创建密码库配置
 */
public abstract class CryptoConfigFactory {
	public static CryptoConfigFactory getInstance(Context context)
			throws ObjectCreateException, InitAssistorException {
		return ObjectFactory.getInstance(context).createCryptoConfigFactory();
	}

	public abstract CryptoConfig create(Context context, InputStream inputStream) throws CryptoConfigException;

	public abstract CryptoConfig createFromAssistor(Context context) throws CryptoConfigException;

	public abstract CryptoConfig createFromAssistor(Context context, CryptoConfigListener listener,
			VersionChecker versionChecker) throws CryptoConfigException, VersionCheckException, PendingException;
}
