/*
 * Certificate picker that uses an Android context; a CancelException from select means no
 * certificate was chosen.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 从多张证书中选择一张，返回其序号
 */
public interface CertSelect {
	public void setContext(Context context);

	public int select(List<Cert> certs) throws CancelException;
}
