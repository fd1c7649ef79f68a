/*
 * Each callback gets the context, and its int result steers what loading does next for that error.
 */
package com.tellafen.crypto.config;

import android.content.Context;

/**
 * 配置加载出错时的处理：返回 0 失败，2 等待（PendingException），其它值重新加载
 */
public interface CryptoConfigListener {
	public int onNotFoundConfig(Context context);

	public int onConfigParseError(Context context);

	public int onVersionCheckFailed(Context context);
}
