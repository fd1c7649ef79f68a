/* Stands in for the U.are.U fingerprint reader SDK (vendor, no registry serves it): no reader is attached. */
package com.digitalpersona.uareu.dpfpddusbhost;

public class DPFPDDUsbException extends Exception {
}
