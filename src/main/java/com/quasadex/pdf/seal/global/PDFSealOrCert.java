/*
 * Lets one list row show either a seal or a certificate. Each getter checks which one was given
 * and reads from it. Certificate dates become Date objects by formatting them with DATE_FORMAT and
 * parsing the text back.
 */
package com.quasadex.pdf.seal.global;

import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 签章管理列表的一行：一个印章或一个证书
 */
public class PDFSealOrCert {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final IPDFSeal mSeal;
	private final IPDFCert mCert;

	public PDFSealOrCert(IPDFSeal seal) {
		mSeal = seal;
		mCert = null;
	}

	public PDFSealOrCert(IPDFCert cert) {
		mSeal = null;
		mCert = cert;
	}

	public boolean isSeal() {
		return mSeal != null;
	}

	public IPDFSeal getSeal() {
		return mSeal;
	}

	public String getName() {
		return isSeal() ? mSeal.getName() : mCert.getCertCommonName();
	}

	/** 印章的持有人；证书的组织单位 */
	public String getHolder() {
		return isSeal() ? mSeal.getHolder() : mCert.getSubjectDN().getItem("OU", 0);
	}

	/** 印章绑定证书（证书行为该证书自身）的通用名 */
	public String getCommonName() {
		IPDFCert cert = getBindingCert();
		return cert == null ? "" : cert.getCertCommonName();
	}

	public Date getValidDataBegin() {
		return isSeal() ? mSeal.getValidDataBegin() : parse(mCert.getValidDateBegin(DATE_FORMAT));
	}

	public Date getValidDataEnd() {
		return isSeal() ? mSeal.getValidDataEnd() : parse(mCert.getValidDateEnd(DATE_FORMAT));
	}

	public String getValidDateSimply() {
		return isSeal() ? mSeal.getValidDateSimply() : mCert.getValidDateSimply();
	}

	public byte[] getPictureData() {
		// Certificate rows have no picture and return null.
		return isSeal() ? mSeal.getPictureData() : null;
	}

	/** 印章绑定的证书（本设备上找不到时为null）；证书行为该证书自身 */
	public IPDFCert getBindingCert() {
		if (!isSeal())
			return mCert;
		try {
			return mSeal.getBindingCert();
		} catch (PDFException e) {
			// A seal whose certificate lookup fails yields null, which getCommonName shows as an
			// empty string.
			return null;
		}
	}

	private static Date parse(String date) {
		try {
			// Each call creates its own formatter. Text that does not match DATE_FORMAT gives the
			// epoch date, Date(0), rather than an exception.
			return new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (ParseException e) {
			return new Date(0);
		}
	}
}
