package com.quasadex.pdf.fingerprint;

import android.app.Activity;

import com.garvarel.interfacelib.ZAZ_api;

/**
 * The ZAZ device facade for one reader type and card reader type, with the buffers a capture
 * fills: the image, its size and its template.
 */
public class ZAZAPIW extends ZAZ_api {
	public byte[] G_binImage;
	public byte[] G_TemplateA;
	public int[] G_nWidth = new int[1];
	public int[] G_nHeight = new int[1];

	public ZAZAPIW(Activity activity, int fpType, int sfzType) {
		super(activity, new int[] { fpType }, sfzType);
	}
}
