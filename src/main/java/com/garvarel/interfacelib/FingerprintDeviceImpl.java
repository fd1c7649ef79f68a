/*
 * Adapts a sensor handle to the FingerDevice interface by running its commands and turning their
 * results into status codes or filled output arrays. Most device commands return 1 on success and
 * report a device error through element 0 of a small int array, and almost every method here
 * checks both. A product type of 5 selects a 256x288 image and the plain template commands, while
 * any other value selects 256x360 and the Ext commands. Templates pass through two on-device
 * slots: slot 1 for creating, searching and the first of a pair, and slot 2 for the second of a
 * pair. Images come back as raw 8-bit grayscale bytes, which showimg wraps in a BMP so
 * BitmapFactory can decode them.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.BRMicro.NETLH_E;
import com.BRMicro.PARA_TABLE;

import java.util.Arrays;

final class FingerprintDeviceImpl implements FingerDevice {
	/**
	 * Shared three-way result: 1 means the command worked, 0 means the device reported an error
	 * flag, and -9 means the command call itself did not return 1.
	 */
	private static final int SUCCESS_CODE = 1;
	private static final int FAIL_CODE = 0;
	private static final int ERROR_CODE = -9;
	private NETLH_E device = null;
	/**
	 * Product type 5 selects the 256x288 image and the CmdPutChar/CmdGetChar command variants, and
	 * every other value selects 256x360 and the Ext variants.
	 */
	private int productType = 0;
	private Activity activity;
	private Context context;

	public FingerprintDeviceImpl(Activity activity, int productType) {
		device = new NETLH_E();
		this.productType = productType;
	}

	@Override
	public final String ZAZ_Version() {
		String version = "v1.3";
		return version;
	}


	@Override
	public final boolean Init_Fp() {
		boolean ret = device.Init();
		// If Init fails, CmdDeviceGetChmod(0) runs and Init is retried once; the retry's result is
		// what the method returns.
		if (!ret) {
			device.CmdDeviceGetChmod(0);
			ret = device.Init();
		}
		return ret;
	}


	@Override
	public final boolean UnInit_Fp() {
		return device.Close();
	}

	@Override
	public final boolean IsFingerPress() {
		int _ErrFlag[] = new int[1];

		int i = device.CmdGetRedressImage(_ErrFlag);

		// True only when the capture call returns 1 and leaves the error flag at 0.
		if (1 == i && _ErrFlag[0] == 0)
			return true;
		return false;
	}

	@Override
	public final int UpFpimage(byte m_binImage[], int[] w_nWidth,
			int[] w_nHeight) {
		int _ErrFlag[] = new int[1];

		int i = device.CmdGetRedressImage(_ErrFlag);

		if (1 != i)
			return ERROR_CODE;

		if (_ErrFlag[0] != 0)
			return FAIL_CODE;

		// The caller's buffer must hold width*height bytes: 256*288 = 73728 for type 5, or 256*360
		// = 92160 otherwise.
		if (productType == 5) {
			i = device.CmdUpLoadRedressImage(m_binImage);
			w_nWidth[0] = 256;
			w_nHeight[0] = 288;
		} else {
			i = device.CmdUpLoadRedressImage256x360(m_binImage);
			w_nWidth[0] = 256;
			w_nHeight[0] = 360;
		}
		if (1 != i)
			return FAIL_CODE;

		return SUCCESS_CODE;
	}

	@Override
	public final void showimg(byte m_binImage[], int[] w_nWidth, int[] w_nHeight, Bitmap image[]){
		// This fixed buffer must fit 1078 + stride*height bytes; for 256x360 that is 1078 + 92160
		// = 93238.
		byte[] m_bmpImage = new byte[1024000];
		int nImageWidth = w_nWidth[0];
		int nImageHeight = w_nHeight[0];
		int ifAddW = 0;
		int i = 0, j = 0, nStep, nSize, k;
		byte[] w_bTemp = new byte[4];
		byte[] w_bBmpHead = new byte[1078];
		byte[] w_bHead = new byte[54];
		w_bHead[0] = 0x42;
		w_bHead[1] = 0x4D;
		// Bytes 10 and 11 give the little-endian pixel-data offset 54 + 4*256 = 1078, which is the
		// 54-byte header followed by 256 four-byte palette entries.
		w_bHead[10] = 54;
		w_bHead[11] = 4;
		w_bHead[14] = 40;
		w_bHead[26] = 1;
		w_bHead[28] = 8;

		i = 0;
		Arrays.fill(w_bTemp, (byte) 0);
		System.arraycopy(w_bHead, 0, w_bBmpHead, 0, w_bHead.length);
		// BMP rows are padded to a multiple of 4 bytes; for example, width 250 gives a stride of
		// 252 with 2 pad bytes, and width 256 needs no padding.
		if (nImageWidth % 4 != 0) {
			ifAddW = 4 - (nImageWidth % 4);
			nStep = nImageWidth + ifAddW;
		} else
			nStep = nImageWidth;

		nSize = 1078 + nStep * nImageHeight;

		// Width and height are written as little-endian 32-bit values at bytes 18-21 and 22-25,
		// one byte per shift of 8.
		w_bBmpHead[18] = (byte) nImageWidth;
		i = nImageWidth >> 8;
		w_bBmpHead[19] = (byte) i;
		i = i >> 8;
		w_bBmpHead[20] = (byte) i;
		i = i >> 8;
		w_bBmpHead[21] = (byte) i;
		i = nImageHeight;
		w_bBmpHead[22] = (byte) i;
		i = i >> 8;
		w_bBmpHead[23] = (byte) i;
		i = i >> 8;
		w_bBmpHead[24] = (byte) i;
		i = i >> 8;
		w_bBmpHead[25] = (byte) i;
		i = 0;
		// 写调色板0 ~ 255
		for (k = 54; k < 1078; k += 4) {
			j = i;
			w_bBmpHead[k + 2] = (byte) j;
			w_bBmpHead[k + 1] = (byte) j;
			w_bBmpHead[k] = (byte) j;
			w_bBmpHead[k + 3] = (byte) 0;
			i++;
		}
		System.arraycopy(w_bBmpHead, 0, m_bmpImage, 0, 1078);
		if (nStep == nImageWidth) {
			// A positive height makes the BMP bottom-up, so the last source row is copied first.
			for (i = 0; i < nImageHeight; i++) {
				System.arraycopy(m_binImage, (nImageHeight - 1 - i) * nImageWidth,
						m_bmpImage, i * nImageWidth + 1078, nImageWidth);
			}
		} else {
			ifAddW = nStep - nImageWidth;
			for (i = 0; i < nImageHeight; i++) {
				System.arraycopy(m_binImage, (nImageHeight - 1 - i) * nImageWidth,
						m_bmpImage, (nImageWidth + ifAddW) * i + 1078,
						nImageWidth);
				// Pads the end of each row with zero bytes from w_bTemp, up to the stride.
				System.arraycopy(w_bTemp, 0, m_bmpImage,
						(nImageWidth + ifAddW) * i + 1078 + nImageWidth,
						ifAddW);
			}
		}
		// The decoded length is nSize rather than the buffer length, so bytes after the image are
		// ignored.
		image[0] = BitmapFactory.decodeByteArray(m_bmpImage, 0, nSize);
	}
	/**
	 * Builds the same BMP layout as showimg into a caller-supplied Output, which must hold at
	 * least the returned size of 1078 + stride*iImageY bytes.
	 */
	private static int convertToBmp(byte[] Input, byte[] Output, int iImageX, int iImageY) {
		int i = 0, j = 0, nStep, nSize, k, iAddItem;
		byte[] w_bTemp = new byte[4];
		byte[] w_bBmpHead = new byte[1078];
		byte[] w_bHead = new byte[54];
		w_bHead[0] = 0x42;
		w_bHead[1] = 0x4D;
		w_bHead[10] = 54;
		w_bHead[11] = 4;
		w_bHead[14] = 40;
		w_bHead[26] = 1;
		w_bHead[28] = 8;
		i = 0;
		Arrays.fill(w_bTemp, (byte) 0);
		System.arraycopy(w_bHead, 0, w_bBmpHead, 0, w_bHead.length);
		
		if (iImageX % 4 != 0) {
			iAddItem = 4 - (iImageX % 4);
			nStep = iImageX + iAddItem;
		} else
			nStep = iImageX;
		
		nSize = 1078 + nStep * iImageY;
		w_bBmpHead[18] = (byte) iImageX;
		i = iImageX >> 8;
		w_bBmpHead[19] = (byte) i;
		i = i >> 8;
		w_bBmpHead[20] = (byte) i;
		i = i >> 8;
		w_bBmpHead[21] = (byte) i;
		i = iImageY;
		w_bBmpHead[22] = (byte) i;
		i = i >> 8;
		w_bBmpHead[23] = (byte) i;
		i = i >> 8;
		w_bBmpHead[24] = (byte) i;
		i = i >> 8;
		w_bBmpHead[25] = (byte) i;
		i = 0;
		// 写调色板0 ~ 255
		for (k = 54; k < 1078; k += 4) {
			j = i;
			w_bBmpHead[k + 2] = (byte) j;
			w_bBmpHead[k + 1] = (byte) j;
			w_bBmpHead[k] = (byte) j;
			w_bBmpHead[k + 3] = (byte) 0;
			i++;
		}
		
		System.arraycopy(w_bBmpHead, 0, Output, 0, 1078);
		if (nStep == iImageX) {
			for (i = 0; i < iImageY; i++) {
				System.arraycopy(Input, (iImageY - 1 - i) * iImageX, Output, i * iImageX + 1078, iImageX);
			}
		} else {
			iAddItem = nStep - iImageX;
			for (i = 0; i < iImageY; i++) {
				System.arraycopy(Input, (iImageY - 1 - i) * iImageX, Output, (iImageX + iAddItem) * i + 1078, iImageX);
				System.arraycopy(w_bTemp, 0, Output, (iImageX + iAddItem) * i + 1078 + iImageX, iAddItem);
			}
		}

		return nSize;
	}
	@Override
	public final int CreateTemplate(byte m_binImage[], int w_nWidth,
			int w_nHeight, byte p_pTemplate[]) {

		int _ErrFlag[] = new int[2];

		// The image is sent to the device, a template is generated into slot 1, and slot 1 is read
		// back into p_pTemplate.
		int i = device.CmdDownLoadImagebyte(m_binImage, w_nWidth * w_nHeight);

		if (1 == i) {
			i = device.CmdGenChar(1, _ErrFlag);

			if (1 == i && _ErrFlag[0] == 0) {
				if (productType == 5)
					i = device.CmdGetChar(1, p_pTemplate, _ErrFlag);
				else
					i = device.CmdGetCharExt(1, p_pTemplate, _ErrFlag);
				if (1 == i && _ErrFlag[0] == 0)
					return SUCCESS_CODE;
				else
					return FAIL_CODE;
			}
		}

		// A failed download or a failed generation both return ERROR_CODE, even when only the
		// device error flag was set.
		return ERROR_CODE;

	}


	@Override
	public final int Match(byte w_pTemplateA[],
			byte w_pTemplateB[], int resore[]) {
		// Element 1 holds each command's return value, while the command itself writes the device
		// error flag into element 0.
		int _ErrFlag[] = new int[2];
		int _RetScore[] = new int[1];
		// register A
		resore[0] = 0;
		if (productType == 5)
			_ErrFlag[1] = device.CmdPutChar(1, w_pTemplateA, _ErrFlag);
		else
			_ErrFlag[1] = device.CmdPutCharExt(1, w_pTemplateA, _ErrFlag);
		if (1 != _ErrFlag[1] || _ErrFlag[0] != 0) {
			return 0;
		}
		// register B
		if (productType == 5)
			_ErrFlag[1] = device.CmdPutChar(2, w_pTemplateB, _ErrFlag);
		else
			_ErrFlag[1] = device.CmdPutCharExt(2, w_pTemplateB, _ErrFlag);
		if (1 != _ErrFlag[1] || _ErrFlag[0] != 0) {
			return 0;
		}
		// register match
		_ErrFlag[1] = device.CmdMatchChar(_RetScore, _ErrFlag);
		if (1 != _ErrFlag[1] || _ErrFlag[0] != 0) {
			return 0;
		}
		resore[0] = _RetScore[0];
		// On success this returns 100 rather than SUCCESS_CODE, with the device's score in
		// resore[0]; every failure returns 0.
		return 100;
	}

	@Override
	public final int ImgMatch(byte []imageA, byte []imageB, int []score) {
		return 0;
	}


	@Override
	public final int searchFp(byte matchTemplate[], int p_pValidInfo[],
			int p_pnMatchedID[]) {
		int _ErrFlag[] = new int[2];
		boolean bFlag = false;
		Log.e("Search","----------------");
		// A null template returns FAIL_CODE without touching the device.
		if (matchTemplate != null) {
			if (productType == 5)
				_ErrFlag[1] = device.CmdPutChar(1, matchTemplate, _ErrFlag);
			else
				_ErrFlag[1] = device.CmdPutCharExt(1, matchTemplate, _ErrFlag);
			if (1 != _ErrFlag[1])
				return ERROR_CODE;

			if (_ErrFlag[0] != 0)
				return FAIL_CODE;

			// Searches the stored library against slot 1 and fills the matched ID and the valid
			// info from the device.
			_ErrFlag[1] = device.CmdSearchChar(1, p_pnMatchedID, p_pValidInfo,
					_ErrFlag);
			if (1 == _ErrFlag[1] && _ErrFlag[0] == 0)
				bFlag = true;
			else
				bFlag = false;
			if (bFlag)
				return SUCCESS_CODE;
			else
				return FAIL_CODE;
		} else
			return FAIL_CODE;

	}

	@Override
	public final int GetFBdata(byte gMBIndex[], int[] fpcount,
			int[] erollcount, int[] empty) {
		int _ErrFlag[] = new int[2];
		PARA_TABLE _ParaTable = new PARA_TABLE();
		int erollCount = 0;
		int emptynum = 0;
		boolean flag = true;

		// A failed table read returns 0, the same value as FAIL_CODE.
		if (device.CmdReadParaTable(_ParaTable, _ErrFlag) != 1
				|| _ErrFlag[0] != 0)
			return 0;

		fpcount[0] = _ParaTable.dwFingerNum;
		// The index is read in pages of 250 entries, and all 250 bytes of each page are scanned.
		// For a capacity of 1000 that means pages at 0, 250, 500 and 750, so gMBIndex must hold at
		// least 250 bytes.
		for (int i = 0; i < fpcount[0]; i += 250) {
			int ret = device.CmdGetMBIndex(gMBIndex, i, 250, _ErrFlag);
			if (1 != ret)
				return ERROR_CODE;

			if (_ErrFlag[0] != 0)
				return FAIL_CODE;

			for (int j = 0; j < 250; j++) {
				// A nonzero byte counts as an enrolled entry, and the first zero found is recorded
				// as the first free position i + j.
				if (gMBIndex[j] != 0)
					erollCount++;
				else {
					if (flag) {
						emptynum = i + j;
						flag = false;
						empty[0] = emptynum;
					}
				}
			}
		}
		// 65535 marks that no free position was found.
		if (flag)
			empty[0] = 65535;
		erollcount[0] = erollCount;
		return SUCCESS_CODE;
	}


	@Override
	public final int saveFp(byte templateA[], byte templateB[],
			int _RetMbIndex[], int[] p_pValidInfo) {
		int _ErrFlag[] = new int[2];
		int _RetScore[] = new int[1];
		// Both templates must load and match each other before anything is stored; a failed match
		// returns ERROR_CODE.
		if (productType == 5)
			_ErrFlag[1] = device.CmdPutChar(1, templateA, _ErrFlag);
		else
			_ErrFlag[1] = device.CmdPutCharExt(1, templateA, _ErrFlag);
		if (1 != _ErrFlag[1])
			return ERROR_CODE;

		if (_ErrFlag[0] != 0)
			return FAIL_CODE;

		if (productType == 5)
			_ErrFlag[1] = device.CmdPutChar(2, templateB, _ErrFlag);
		else
			_ErrFlag[1] = device.CmdPutCharExt(2, templateB, _ErrFlag);
		if (1 != _ErrFlag[1])
			return ERROR_CODE;

		if (_ErrFlag[0] != 0)
			return FAIL_CODE;

		_ErrFlag[1] = device.CmdMatchChar(_RetScore, _ErrFlag);
		if (1 == _ErrFlag[1] && _ErrFlag[0] == 0)
		{
			// p_pValidInfo[0] is passed through as the first argument, and the match score from
			// the previous step goes with it.
			_ErrFlag[1] = device.CmdStoreChar(p_pValidInfo[0], _RetMbIndex,
					_RetScore, _ErrFlag);
			if (1 != _ErrFlag[1])
				return ERROR_CODE;

			if (_ErrFlag[0] == 0)
				return SUCCESS_CODE;
			else
				return FAIL_CODE;

		} 
		else
			return ERROR_CODE;
	}

	@Override
	public final int DelFp(int fpid) {
		int _ErrFlag[] = new int[2];
		_ErrFlag[1] = device.CmdDelChar(fpid, _ErrFlag);
		if (1 != _ErrFlag[1])
			return ERROR_CODE;

		if (_ErrFlag[0] == 0)
			return SUCCESS_CODE;
		else
			return FAIL_CODE;
	}


	@Override
	public final int EmptyFp() {
		int _ErrFlag[] = new int[2];

		// Uses CmdResumeFactory and maps its result the same way as DelFp.
		_ErrFlag[1] = device.CmdResumeFactory(_ErrFlag);
		if (1 != _ErrFlag[1])
			return ERROR_CODE;

		if (_ErrFlag[0] == 0)
			return SUCCESS_CODE;
		else
			return FAIL_CODE;
	}


	@Override
	public final String ReadParameters() {
		int _ErrFlag[] = new int[2];
		PARA_TABLE _ParaTable = new PARA_TABLE();
		String information = "";
		_ErrFlag[1] = device.CmdReadParaTable(_ParaTable, _ErrFlag);
		// Four lines are joined with CRLF, and the last one has no line ending; any failure gives
		// an empty string.
		if (_ErrFlag[1] == 1 && _ErrFlag[0] == 0) {
			information = information + "指纹库大小:" + _ParaTable.dwFingerNum
					+ "\r\n";
			information = information + "产品型号:" + _ParaTable.cproductModel
					+ "\r\n";
			information = information + "软件版本:" + _ParaTable.cSWVersion
					+ "\r\n";
			information = information + "生产厂商:" + _ParaTable.cManuFacture;
			return information;
		} else
			return "";
	}

	@Override
	public final int ImageQuality(byte image[], int[] sizeOut,
			int[] extraOut) {
		return 100;
	}

	@Override
	public final String getModelName() {
		return "MB-1000";
	}
}
