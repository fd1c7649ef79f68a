/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu;

import standin.Prints;

public class UareUGlobal {
	/** Compare's dissimilarity: below 21474 (the code's threshold) when the prints match by standin.Prints. */
	public static Engine GetEngine() throws UareUException {
		return new Engine() {
			public Fmd CreateFmd(Fid image, Fmd.Format format) throws UareUException {
				Fid.Fiv view = image.getViews()[0];
				final byte[] t = Prints.template(view.getImageData(), view.getWidth(), view.getHeight());
				if (t == null)
					throw new UareUException("no print in the image");
				return new Fmd() {
					public byte[] getData() {
						return t;
					}
				};
			}

			public int Compare(Fmd a, int viewA, Fmd b, int viewB) {
				return (100 - Prints.score(a.getData(), b.getData())) * 21474 / (101 - Prints.THRESHOLD);
			}
		};
	}
}
