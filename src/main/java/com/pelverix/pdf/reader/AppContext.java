package com.pelverix.pdf.reader;

import android.widget.Toast;

import com.quasadex.pdf.seal.PDFApplication;

/**
 * 阅读器的Application
 */
public class AppContext extends PDFApplication {

	public static void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}
}
