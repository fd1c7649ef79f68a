/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu;

public interface Reader {
	enum Priority { EXCLUSIVE }

	enum CaptureQuality { GOOD }

	enum ImageProcessing { IMG_PROC_DEFAULT }

	class Description {
		public String name;
	}

	class CaptureResult {
		public Fid image;
		public CaptureQuality quality;
	}

	Description GetDescription();

	void Open(Priority priority) throws UareUException;

	void Close() throws UareUException;

	void CancelCapture() throws UareUException;

	CaptureResult Capture(Fid.Format format, ImageProcessing processing, int dpi, int timeout) throws UareUException;
}
