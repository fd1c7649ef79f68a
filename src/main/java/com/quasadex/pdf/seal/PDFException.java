package com.quasadex.pdf.seal;

/**
 * Error of the PDF seal layer. Codes: 1 general, 2 file or document, 3 server or network,
 * 4 writing or signing, 5 cancelled or login failed.
 */
public class PDFException extends Exception {
	private int mErrorCode;

	public PDFException(int code, String msg) {
		super(msg);
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
