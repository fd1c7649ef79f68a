/*
 * A single seal check; needVerify decides from the parsed seal and the requested items whether it
 * applies.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.ISealParser;

/**
 * 印章验证项
 */
public interface ISealVerifyItem {
	boolean needVerify(ISealParser seal, int[] verifyItems);
}
