/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): no reader is attached. */
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;

public class DPFPDDUsbHost {
	public static boolean DPFPDDUsbCheckAndRequestPermissions(Context context, PendingIntent intent, String readerName)
			throws DPFPDDUsbException {
		return false;
	}
}
