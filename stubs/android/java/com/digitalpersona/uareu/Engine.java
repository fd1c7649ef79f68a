/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu;

public interface Engine {
	Fmd CreateFmd(Fid image, Fmd.Format format) throws UareUException;

	int Compare(Fmd a, int viewA, Fmd b, int viewB) throws UareUException;
}
