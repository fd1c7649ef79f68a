/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu;

public interface Fmd {
	enum Format { ANSI_378_2004 }

	/** The features: standin.Prints' template of the print. */
	byte[] getData();
}
