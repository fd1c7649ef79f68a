/*
 * Stands in for the ZAZ fingerprint module's JNI wrapper (vendor SDK, no registry serves it): no
 * module is attached, so the power-on/init fails and no image is ever captured.
 */
package com.quasadex.pdf.fingerprint;

import android.app.Activity;
import android.graphics.Bitmap;

public class ZAZAPIW {
	public byte[] G_binImage;
	public byte[] G_TemplateA;
	public int[] G_nWidth = new int[1];
	public int[] G_nHeight = new int[1];

	public ZAZAPIW(Activity activity, int deviceType, int imageType) {
	}

	public boolean Init_Fp() {
		return false;
	}

	public void UnInit_Fp() {
	}

	public void finger_power_off() {
	}

	public void card_power_off() {
	}

	public int UpFpimage(byte[] image, int[] width, int[] height) {
		return 0;
	}

	public void showimg(byte[] image, int[] width, int[] height, Bitmap[] out) {
	}

	public int ImageQuality(byte[] image, int[] width, int[] height) {
		return 0;
	}

	public int CreateTemplate(byte[] image, int width, int height, byte[] template) {
		return 0;
	}

	public int ImgMatch(byte[] image, byte[] template, int[] score) {
		return 0;
	}
}
