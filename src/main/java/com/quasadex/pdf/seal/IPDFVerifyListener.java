/*
 * Marks a verification run with a start callback and a finish callback.
 */
package com.quasadex.pdf.seal;

/**
 * 验证监听
 */
public interface IPDFVerifyListener {
	void onVerifyPre();

	void onVerifyFinish();
}
