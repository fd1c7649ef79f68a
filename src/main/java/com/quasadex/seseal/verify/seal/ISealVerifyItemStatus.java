/*
 * Seal status check keyed by a seal string and a date; a failure throws VerifyException.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.verify.VerifyException;

import java.util.Date;

/**
 * 印章状态验证项
 */
public interface ISealVerifyItemStatus extends ISealVerifyItem {
	void verify(String sealSN, Date date) throws VerifyException;
}
