/*
 * Application class of the reader; it adds a short toast shown through getContext().
 */
package com.pelverix.pdf.reader;

import android.widget.Toast;

import com.pelverix.pdf.reader.base.BaseApplication;

/**
 * 阅读器的Application
 */
public class AppContext extends BaseApplication {

	public static void showToastShort(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}
}
