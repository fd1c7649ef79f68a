/*
 * Application base for the reader; it adds a long toast shown through getContext().
 */
package com.pelverix.pdf.reader.base;

import android.widget.Toast;

import com.quasadex.pdf.seal.PDFApplication;

/**
 * 阅读器的Application基类
 */
public class BaseApplication extends PDFApplication {

	public static void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}
}
