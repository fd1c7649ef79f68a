/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): no reader is attached. */
package com.digitalpersona.uareu;

public class UareUGlobal {
	public static Engine GetEngine() throws UareUException {
		throw new UareUException("no fingerprint engine");
	}
}
