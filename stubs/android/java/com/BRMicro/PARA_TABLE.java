/* Stands in for the BR Micro fingerprint module driver's parameter table (vendor SDK, no registry serves it). */
package com.BRMicro;

public class PARA_TABLE {
	public int dwFingerNum;
	public String cproductModel, cSWVersion, cManuFacture;
}
