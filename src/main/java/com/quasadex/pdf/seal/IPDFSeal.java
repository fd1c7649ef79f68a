/*
 * Seal abstraction exposing identity, validity dates, picture bytes and Base64 data.
 * getBindingCert may fail, and PDFSealOrCert turns that failure into null.
 */
package com.quasadex.pdf.seal;

import java.util.Date;

/**
 * 签章接口
 */
public interface IPDFSeal {
	IPDFCert getBindingCert() throws PDFException;

	String getName();

	String getSerialNumber();

	String getHolder();

	String getUser();

	String getIssuerName();

	String getIssueDate();

	String getValidDateSimply();

	Date getValidDataBegin();

	Date getValidDataEnd();

	byte[] getPictureData();

	String getType();

	String getEdition();

	String getSealBase64();

	int getFormatType();
}
