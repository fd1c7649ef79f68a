/*
 * Parses a comma-separated distinguished-name string into a map from upper-cased attribute keys to
 * their values in order of appearance, and answers lookups by key string or numeric ID. Numeric
 * IDs go through idMap to a key string and then reuse the string lookups. toStringSameWithSignCtrl
 * rebuilds a fixed-order DN from the first value of each key reachable from IDs 0 to 15.
 */
package com.tellafen.crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DN {
	public static final String COMMON_NAME = "CN";

	public static final int ID_COMMON_NAME = 0;

	public static final String COUNTRY = "C";

	public static final int ID_COUNTRY = 1;

	public static final String ORG = "O";

	public static final int ID_ORG = 2;

	public static final String ORG_UNIT = "OU";

	public static final int ID_ORG_UNIT = 3;

	public static final String STATE = "S";

	public static final int ID_STATE = 4;

	public static final String LOCALITY = "L";

	public static final int ID_LOCALITY = 5;

	public static final int ID_EMAIL = 6;
	public static final String EMAIL = "EMAILADDRESS";

	public static final int ID_GIVEN_NAME = 7;
	public static final String GIVEN_NAME = "GIVENNAME";

	public static final int ID_ALIAS = 8;
	public static final String ALIAS = "2.5.4.1";

	public static final String TITLE = "T";

	public static final int ID_TITLE = 9;

	public static final int ID_SURNAME = 10;
	public static final String SURNAME = "SURNAME";

	public static final int ID_PHONE = 15;
	public static final String PHONE = "2.5.4.20";

	public static final int ID_DS_GLJG = 16;
	public static final String DS_GLJG = "1.2.156.112586.1.1";

	public static final int ID_DS_JSJDM = 17;
	public static final String DS_JSJDM = "1.2.156.112586.1.2";

	public static final int ID_DS_JSJDM2 = 18;
	public static final String DS_JSJDM2 = "1.2.156.112586.1.3";

	/**
	 * Indexed by numeric ID; the four nulls fill IDs 11–14 so PHONE= sits at 15. With length 16,
	 * IDs 16–18 never appear in the rebuilt string.
	 */
	private static final String[] dnNamesSignCtrl = new String[] { "CN=", // ID_COMMON_NAME
			"C=", // ID_COUNTRY
			"O=", // ID_ORG
			"OU=", // ID_ORG_UNIT
			"S=", // ID_STATE
			"L=", // ID_LOCALITY
			"E=", // ID_EMAIL
			"G=", // ID_GIVEN_NAME
			"ALIAS=", // ID_ALIAS
			"T=", // ID_TITLE
			"SN=", // ID_SURNAME
			null, null, null, null,
			"PHONE=" // ID_PHONE
	};

	/**
	 * IDs 11–14 are absent, so lookups for them give empty results. ID_EMAIL maps to EMAILADDRESS,
	 * so a DN written with E= is stored under E and not found by ID_EMAIL.
	 */
	private static final Map<Integer, String> idMap = new HashMap<Integer, String>();
	static {
		idMap.put(ID_COMMON_NAME, COMMON_NAME);
		idMap.put(ID_COUNTRY, COUNTRY);
		idMap.put(ID_ORG, ORG);
		idMap.put(ID_ORG_UNIT, ORG_UNIT);
		idMap.put(ID_STATE, STATE);
		idMap.put(ID_LOCALITY, LOCALITY);
		idMap.put(ID_EMAIL, EMAIL);
		idMap.put(ID_GIVEN_NAME, GIVEN_NAME);
		idMap.put(ID_ALIAS, ALIAS);
		idMap.put(ID_TITLE, TITLE);
		idMap.put(ID_SURNAME, SURNAME);

		idMap.put(ID_PHONE, PHONE);
		idMap.put(ID_DS_GLJG, DS_GLJG);
		idMap.put(ID_DS_JSJDM, DS_JSJDM);
		idMap.put(ID_DS_JSJDM2, DS_JSJDM2);
	}

	private Map<String, List<String>> dns = new HashMap<String, List<String>>();

	public DN(String dn) {
		// Splits on every comma with no escape handling; each node splits at its first '=' only,
		// so a value may contain '='. Nodes without '=' or with an empty key or value are dropped.
		// E.g. "cn=A, OU=x, OU=y" gives {CN:[A], OU:[x, y]}.
		String[] nodes = dn.split(",");
		for (String node : nodes) {
			String[] keyAndValue = node.trim().split("=", 2);
			if (keyAndValue.length == 2) {
				keyAndValue[0] = keyAndValue[0].trim().toUpperCase();
				keyAndValue[1] = keyAndValue[1].trim();
				if (!keyAndValue[0].equals("") && !keyAndValue[1].equals("")) {
					String key = keyAndValue[0];
					String value = keyAndValue[1];
					if (dns.containsKey(key)) {
						List<String> v = dns.get(key);
						if (v == null) {
							v = new ArrayList<String>();
							v.add(value);
							dns.put(key, v);
						} else {
							dns.get(key).add(value);
						}
					} else {
						List<String> v = new ArrayList<String>();
						v.add(value);
						dns.put(key, v);
					}
				}
			}
		}
	}

	/**
	 * Case-sensitive against upper-cased keys, so pass "OU", not "ou". Returns "" for an unknown
	 * key or an index outside 0..size-1.
	 */
	public String getItem(String id, int index) {
		if (dns.containsKey(id)) {
			List<String> v = dns.get(id);
			if (v == null) {
				return "";
			} else {
				if (index < 0 || index >= v.size()) {
					return "";
				} else {
					return v.get(index);
				}
			}
		} else {
			return "";
		}
	}

	public String getItem(int id, int index) {
		if (idMap.containsKey(id)) {
			return getItem(idMap.get(id), index);
		} else {
			return "";
		}
	}

	/**
	 * Returns the internal list itself, so changes through it alter this DN; null, not an empty
	 * list, for an unknown key.
	 */
	public List<String> getItem(String id) {
		if (dns.containsKey(id)) {
			return dns.get(id);
		} else {
			return null;
		}
	}

	public List<String> getItem(int id) {
		if (idMap.containsKey(id)) {
			return getItem(idMap.get(id));
		} else {
			return null;
		}
	}

	public int getItemCount(String id) {
		if (dns.containsKey(id)) {
			List<String> v = dns.get(id);
			if (v == null) {
				return 0;
			} else {
				return v.size();
			}
		} else {
			return 0;
		}
	}

	public int getItemCount(int id) {
		if (idMap.containsKey(id)) {
			return getItemCount(idMap.get(id));
		} else {
			return 0;
		}
	}

	/**
	 * A live view of the stored keys.
	 */
	public Set<String> itemSet() {
		return dns.keySet();
	}

	public String toStringSameWithSignCtrl() {
		String dn = "";
		for (int i = 0; i < dnNamesSignCtrl.length; i++) {
			// Only the first value of each key is used; IDs 11–14 give "", so their null prefixes
			// are never concatenated. E.g. "OU=x, CN=A, OU=y" yields "CN=A,OU=x".
			String item = this.getItem(i, 0);
			if (!item.equals("")) {
				if (dn.length() != 0) {
					dn += ",";
				}
				dn += dnNamesSignCtrl[i] + item;
			}
		}
		return dn;
	}
}
