/*
 * Mutable static flags and screen and pen values shared across the app; CertLoginDialog sets
 * isCheckCert after a successful certificate login.
 */
package com.quasadex.pdf.seal.util;

public class PDFConstant {

	
	public static final String TEXT_COLOR_SUCCESS = "#0099FE"; // 文本字体颜色
	public static final String TEXT_COLOR_FAILED = "#d74a3c"; // 文本字体颜色
	
	
	public static double x = 0, y = 0;
	public static int screenWidth=0, screenHeight=0, pageNum = 0;
	public static boolean isSocket = false, isSupportPen=false, isInter=false, isEraser = false,
			isStartPen = false, onPenWrite = false, isVerify = false, isCheckCert = false, isAar = false;

}
