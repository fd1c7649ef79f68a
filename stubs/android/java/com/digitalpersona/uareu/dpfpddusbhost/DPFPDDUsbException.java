/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): one USB reader, UsbReader, when attached. */
package com.digitalpersona.uareu.dpfpddusbhost;

public class DPFPDDUsbException extends Exception {
}
