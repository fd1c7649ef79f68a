/*
 * Signing callbacks: one before signing starts, then success, failure with its exception, or
 * cancellation.
 */
package com.quasadex.pdf.seal;

/**
 * 签章监听
 */
public interface IPDFSignListener {
	void onSignPre();

	void onSignSuccess();

	void onSignFailed(PDFException result);

	void onSignCancle();
}
