/*
 * Events from the PDF view: page movement with page and count, taps on the page or on a signature,
 * long presses, and menu choices to verify or delete a signature.
 */
package com.quasadex.pdf.seal;

/**
 * PDFView监听
 */
public interface IPDFViewListener {
	void onPDFWriteon();

	void onPDFDocPageMoveProgress(int page, int count);

	void onPDFTapDocMainArea();

	void onPDFTapSignatureArea(IPDFSignature signature, float x, float y);

	void onPDFDocMotion();

	void onPDFDocLongPress(int x, int y);

	void onPDFMenuClickVerifySignature(IPDFSignature signature);

	void onPDFMenuClickDeleteSignature(IPDFSignature signature);
}
