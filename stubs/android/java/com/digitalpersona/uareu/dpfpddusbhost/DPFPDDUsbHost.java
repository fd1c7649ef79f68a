/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;

import com.digitalpersona.uareu.UsbReader;

public class DPFPDDUsbHost {
	/** The attached reader's permission, as the user grants it. */
	public static boolean DPFPDDUsbCheckAndRequestPermissions(Context context, PendingIntent intent, String readerName)
			throws DPFPDDUsbException {
		return UsbReader.attached() != null;
	}
}
