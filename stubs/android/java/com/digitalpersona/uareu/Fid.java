/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu;

public interface Fid {
	enum Format { ANSI_381_2004 }

	Fiv[] getViews();

	interface Fiv {
		byte[] getImageData();

		int getWidth();

		int getHeight();
	}
}
