/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): no reader is attached. */
package com.digitalpersona.uareu;

public interface Fmd {
	enum Format { ANSI_378_2004 }
}
