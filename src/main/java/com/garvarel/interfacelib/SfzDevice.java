/*
 * Fingerprint reader for several terminal types. Most calls pass straight through to a
 * FingerprintDeviceImpl built for the same type. Image quality is computed locally from the image,
 * and image-to-template matching goes through NETLH_E commands. UpFpimage records the image size
 * that ImgMatch later sends, so capture an image before matching it.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.graphics.Bitmap;

import com.BRMicro.NETLH_E;

/**
 * The ID-card terminals' fingerprint readers (types 4, 6, 7; IdFingerDevice is type 1): the same
 * module as FingerprintDeviceImpl drives, with the image quality and the image-to-template match
 * worked out here.
 */
class SfzDevice implements FingerDevice {
	/**
	 * Indexed by type; indexes 0, 2, 3 and 5 have empty names.
	 */
	private static final String[] MODELS = { "", "ID-10000", "", "", "ID-SFZI", "", "ID-SFZJ", "ID-ID_LAPG" };
	private final FingerDevice module;
	private final NETLH_E device = new NETLH_E();
	private final int type;
	/**
	 * Defaults used by ImgMatch until UpFpimage reports the real size.
	 */
	private int width = 256, height = 360;

	SfzDevice(Activity activity, int type) {
		this.type = type;
		module = new FingerprintDeviceImpl(activity, type);
	}

	/** Quality 0..100: the share of 16x16 blocks with ridges (grey levels that vary). */
	@Override
	public int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		// Counts only full 16x16 blocks; edge strips narrower than 16 pixels are ignored. A
		// 256x360 image gives 16 x 22 = 352 blocks.
		int w = w_nWidth[0], h = w_nHeight[0], blocks = 0, ridged = 0;
		for (int by = 0; by + 16 <= h; by += 16)
			for (int bx = 0; bx + 16 <= w; bx += 16, blocks++) {
				long sum = 0, sq = 0;
				for (int y = by; y < by + 16; y++)
					for (int x = bx; x < bx + 16; x++) {
						int v = m_binImage[y * w + x] & 0xff;
						sum += v;
						sq += v * v;
					}
				// Variance is the mean of the squares minus the square of the mean, using integer
				// division; above 400, which is a standard deviation over 20, the block counts as
				// ridged. For example, 176 ridged blocks out of 352 give 50.
				if (sq / 256 - (sum / 256) * (sum / 256) > 400)
					ridged++;
			}
		return blocks == 0 ? 0 : ridged * 100 / blocks;
	}

	/** The image's template made in the module's slot 1, matched there with the given one. */
	@Override
	public int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] resore) {
		int[] err = new int[1];
		resore[0] = 0;
		// Downloads the image, makes its template in buffer 1, puts the given template in buffer
		// 2, then matches them. Any command that fails or reports an error code ends the method
		// with 0, and the || order stops at the first failure.
		if (device.CmdDownLoadImagebyte(m_binImage, width * height) != 1 || device.CmdGenChar(1, err) != 1 || err[0] != 0
				|| device.CmdPutCharExt(2, p_pTemplate, err) != 1 || err[0] != 0 || device.CmdMatchChar(resore, err) != 1)
			return 0;
		// resore holds the score from CmdMatchChar; 1 means the match command reported no error.
		return err[0] == 0 ? 1 : 0;
	}

	@Override
	public String getModelName() {
		// type must be 0..7 to index MODELS.
		return MODELS[type];
	}

	@Override
	public String ZAZ_Version() {
		return module.ZAZ_Version();
	}

	@Override
	public boolean Init_Fp() {
		return module.Init_Fp();
	}

	@Override
	public boolean UnInit_Fp() {
		return module.UnInit_Fp();
	}

	@Override
	public boolean IsFingerPress() {
		return module.IsFingerPress();
	}

	@Override
	public int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		// The reported size is stored so that a later ImgMatch downloads width*height bytes of
		// this image.
		int ret = module.UpFpimage(m_binImage, w_nWidth, w_nHeight);
		width = w_nWidth[0];
		height = w_nHeight[0];
		return ret;
	}

	@Override
	public void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image) {
		module.showimg(m_binImage, w_nWidth, w_nHeight, image);
	}

	@Override
	public int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate) {
		return module.CreateTemplate(m_binImage, w_nWidth, w_nHeight, p_pTemplate);
	}

	@Override
	public int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] w_resore) {
		return module.Match(w_pTemplateA, w_pTemplateB, w_resore);
	}

	@Override
	public int searchFp(byte[] MatchTemplate, int[] p_pValidInfo, int[] p_pnMatchedID) {
		return module.searchFp(MatchTemplate, p_pValidInfo, p_pnMatchedID);
	}

	@Override
	public int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount, int[] empty) {
		return module.GetFBdata(gMBIndex, fpcount, erollcount, empty);
	}

	@Override
	public int saveFp(byte[] TemplateA, byte[] TemplateB, int[] p_nMatchCount, int[] p_pValidInfo) {
		return module.saveFp(TemplateA, TemplateB, p_nMatchCount, p_pValidInfo);
	}

	@Override
	public int DelFp(int Fpid) {
		return module.DelFp(Fpid);
	}

	@Override
	public int EmptyFp() {
		return module.EmptyFp();
	}

	@Override
	public String ReadParameters() {
		return module.ReadParameters();
	}
}
