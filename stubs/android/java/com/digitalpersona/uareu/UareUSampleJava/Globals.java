/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu.UareUSampleJava;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UsbReader;

public class Globals {
	public static final Reader.ImageProcessing DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;
	private static final Globals INSTANCE = new Globals();

	public static Globals getInstance() {
		return INSTANCE;
	}

	public ReaderCollection getReaders(Context context) throws UareUException {
		ReaderCollection readers = new ReaderCollection();
		Reader reader = UsbReader.attached();
		if (reader != null)
			readers.add(reader);
		return readers;
	}

	public Reader getReader(String name, Context context) throws UareUException {
		Reader reader = UsbReader.attached();
		if (reader == null || !reader.GetDescription().name.equals(name))
			throw new UareUException("no reader " + name);
		return reader;
	}

	public static void ClearLastBitmap() {
	}

	/**
	 * Always 500 here; the SDK sample reads the reader's first supported resolution from its
	 * capabilities.
	 */
	public static int GetFirstDPI(Reader reader) {
		return 500;
	}

	/** Grey bytes, one a pixel, as an opaque bitmap. */
	public static Bitmap GetBitmapFromRaw(byte[] raw, int width, int height) {
		int[] px = new int[width * height];
		for (int i = 0; i < px.length; i++)
			px[i] = Color.rgb(raw[i] & 0xff, raw[i] & 0xff, raw[i] & 0xff);
		return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
	}
}
