package com.garvarel.interfacelib;

import android.graphics.Bitmap;

/**
 * One fingerprint reader as ZAZ_api drives it. The int results are 1 on success. A reader that
 * names only its model gives that name as its version.
 */
interface FingerDevice {
	String ZAZ_Version();

	default String getVersion() {
		return getModelName();
	}

	default String getModelName() {
		return null;
	}

	boolean Init_Fp();

	boolean UnInit_Fp();

	boolean IsFingerPress();

	int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight);

	void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image);

	int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight);

	int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate);

	int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] w_resore);

	int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] resore);

	int searchFp(byte[] MatchTemplate, int[] p_pValidInfo, int[] p_pnMatchedID);

	int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount, int[] empty);

	int saveFp(byte[] TemplateA, byte[] TemplateB, int[] p_nMatchCount, int[] p_pValidInfo);

	int DelFp(int Fpid);

	int EmptyFp();

	String ReadParameters();
}
