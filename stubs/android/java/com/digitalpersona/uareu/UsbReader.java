/*
 * Stands in for the U.are.U SDK's USB reader (vendor, no registry serves it): attach() plugs one
 * in; press(image, width, height) lays a finger on it (grey bytes, one a pixel) and each Capture
 * takes the next print handed, waiting for one until the capture is cancelled.
 */
package com.digitalpersona.uareu;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbReader implements Reader {
	private static UsbReader attached;
	private static final LinkedBlockingQueue<Fid> prints = new LinkedBlockingQueue<>();
	private volatile boolean cancelled;

	public static void attach() {
		attached = new UsbReader();
	}

	public static Reader attached() {
		return attached;
	}

	public static void press(final byte[] image, final int width, final int height) {
		final Fid.Fiv view = new Fid.Fiv() {
			public byte[] getImageData() {
				return image.clone();
			}

			public int getWidth() {
				return width;
			}

			public int getHeight() {
				return height;
			}
		};
		prints.add(new Fid() {
			public Fiv[] getViews() {
				return new Fiv[] { view };
			}
		});
	}

	public Description GetDescription() {
		Description d = new Description();
		d.name = "U.are.U 4500";
		return d;
	}

	public void Open(Priority priority) {
		cancelled = false;
	}

	public void Close() {
	}

	public void CancelCapture() {
		cancelled = true;
	}

	public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int dpi, int timeout) throws UareUException {
		try {
			while (!cancelled) {
				Fid fid = prints.poll(100, TimeUnit.MILLISECONDS);
				if (fid != null) {
					CaptureResult r = new CaptureResult();
					r.image = fid;
					r.quality = CaptureQuality.GOOD;
					return r;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		throw new UareUException("capture cancelled");
	}
}
