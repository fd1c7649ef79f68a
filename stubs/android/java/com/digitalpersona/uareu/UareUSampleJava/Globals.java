/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): no reader is attached. */
package com.digitalpersona.uareu.UareUSampleJava;

import android.content.Context;
import android.graphics.Bitmap;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;

public class Globals {
	public static final Reader.ImageProcessing DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;
	private static final Globals INSTANCE = new Globals();

	public static Globals getInstance() {
		return INSTANCE;
	}

	public ReaderCollection getReaders(Context context) throws UareUException {
		return new ReaderCollection();
	}

	public Reader getReader(String name, Context context) throws UareUException {
		throw new UareUException("no reader " + name);
	}

	public static void ClearLastBitmap() {
	}

	public static int GetFirstDPI(Reader reader) {
		return 500;
	}

	public static Bitmap GetBitmapFromRaw(byte[] raw, int width, int height) {
		return null;
	}
}
