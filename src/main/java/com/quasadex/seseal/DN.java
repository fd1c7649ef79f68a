/*
 * Wraps a Bouncy Castle X500Name and returns the string value of single attributes, such as the
 * common name, organisation, country or telephone number.
 */
package com.quasadex.seseal;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.x500.RDN;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x500.style.BCStyle;
import org3.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * 可分辨名，按属性取值
 */
public class DN {
	private static final ASN1ObjectIdentifier ALIASED_ENTRY_NAME = new ASN1ObjectIdentifier("2.5.4.1");

	private final X500Name name;

	public DN(X500Name name) {
		this.name = name;
	}

	/**
	 * Parses a string form such as "CN=Test,O=Example"; a malformed string throws here.
	 */
	public DN(String name) {
		this(new X500Name(name));
	}

	private String get(ASN1ObjectIdentifier oid) {
		RDN[] rdns = name.getRDNs(oid);
		// Only the first matching RDN and its first attribute are used, so a name with two OU
		// entries yields the first. Returns null when the attribute is missing.
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	public String getCN() {
		return get(BCStyle.CN);
	}

	public String getOU() {
		return get(BCStyle.OU);
	}

	public String getO() {
		return get(BCStyle.O);
	}

	public String getC() {
		return get(BCStyle.C);
	}

	public String getPhone() {
		return get(BCStyle.TELEPHONE_NUMBER);
	}

	public String getAlias() {
		return get(ALIASED_ENTRY_NAME);
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
