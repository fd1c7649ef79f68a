/*
 * Turns a drawn signature bitmap into a PDFSign request. The bitmap is encoded as PNG at full
 * quality and stored as Base64 text. Its pixel size is converted back to millimetres at page scale
 * 1, and the certificate and its common name are attached.
 */
package com.quasadex.pdf.seal.written.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSign;

import java.io.ByteArrayOutputStream;

import org2.bouncycastle.util.encoders.Base64;

/**
 * 签批数据生成
 */
public class SealMeaker {
	/** 像素与毫米的换算（PDFSealSigner按 宽(mm) * 86.974 / 25.4 还原像素） */
	private static final float PIXELS_PER_MM = 86.974f / 25.4f;

	/**
	 * 签批图片生成签名参数：PNG（保留透明）、页面缩放为1时的毫米尺寸、签名证书
	 */
	public static PDFSign getText(PDFCert cert, Bitmap bitmap, float pageScale, Activity activity) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG keeps the alpha channel. If compression fails, the caller gets null instead of a
		// partly filled PDFSign.
		if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
			return null;
		}
		PDFSign sign = new PDFSign();
		sign.setVersion(1);
		sign.setAuthType(2);
		sign.setCert(cert);
		sign.setCertName(cert.getCertCommonName());
		sign.setPictureType("png");
		sign.setPicture(new String(Base64.encode(out.toByteArray())));
		// Example: a 344-pixel-wide bitmap at pageScale 1 gives 344 / 3.424 ≈ 100.46, which rounds
		// to 100 mm; at pageScale 2 it gives about 50.23, which rounds to 50.
		sign.setWidth(Math.round(bitmap.getWidth() / pageScale / PIXELS_PER_MM));
		sign.setHeight(Math.round(bitmap.getHeight() / pageScale / PIXELS_PER_MM));
		return sign;
	}
}
