/*
 * Outcome callbacks for deleting a signature: success, failure with its exception, or
 * cancellation.
 */
package com.quasadex.pdf.seal;

/**
 * 删除签章监听
 */
public interface IPDFDeleteListener {
	void onDeleteSuccess();

	void onDeleteFailed(PDFException result);

	void onDeleteCancel();
}
