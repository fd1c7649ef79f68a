/*
 * Takes a snapshot of a parsed certificate's fields as strings under fixed short keys, so callers
 * can list the keys, read values by name and compare them. The constructor reads each field from
 * the CertParse once, so later changes to that object are not seen here. test compares a stored
 * value with an expected string.
 */
package com.tellafen.pki;

import static com.tellafen.pki.AbstractParseBase.DN_ALIAS;
import static com.tellafen.pki.AbstractParseBase.DN_CN;
import static com.tellafen.pki.AbstractParseBase.DN_COUNTRY;
import static com.tellafen.pki.AbstractParseBase.DN_EMAIL;
import static com.tellafen.pki.AbstractParseBase.DN_GIVENNAME;
import static com.tellafen.pki.AbstractParseBase.DN_LOCATION;
import static com.tellafen.pki.AbstractParseBase.DN_ORG;
import static com.tellafen.pki.AbstractParseBase.DN_ORGUNIT;
import static com.tellafen.pki.AbstractParseBase.DN_STATE;

import java.util.HashMap;
import java.util.Set;

public class CertFieldMap {

    /**
     * Issuer keys begin with "i" and subject keys begin with "s"; each is filled from the DN_
     * label of the same meaning.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_SERIAL = "serial";
    public static final String KEY_SIGALGNAME = "sigalgname";
    public static final String KEY_ISSUER_CN = "icn";
    public static final String KEY_ISSUER_COUNTRY = "icountry";
    public static final String KEY_ISSUER_ORG = "iorg";
    public static final String KEY_ISSUER_ORGUNIT = "iorgunit";
    public static final String KEY_ISSUER_STATE = "istate";
    public static final String KEY_ISSUER_CITY = "icity";
    public static final String KEY_ISSUER_EMAIL = "iemail";
    public static final String KEY_ISSUER_GIVENNAME = "iname";
    public static final String KEY_ISSUER_ALIAS = "ialias";
    public static final String KEY_SUBJECT_CN = "scn";
    public static final String KEY_SUBJECT_COUNTRY = "scountry";
    public static final String KEY_SUBJECT_ORG = "sorg";
    public static final String KEY_SUBJECT_ORGUNIT = "sorgunit";
    public static final String KEY_SUBJECT_STATE = "sstate";
    public static final String KEY_SUBJECT_CITY = "scity";
    public static final String KEY_SUBJECT_EMAIL = "semail";
    public static final String KEY_SUBJECT_GIVENNAME = "sname";
    public static final String KEY_SUBJECT_ALIAS = "salias";
    public static final String KEY_NOTAFTER = "notafter";
    public static final String KEY_NOTBEFORE = "notbefore";
    public static final String KEY_USAGE = "usage";

    /**
     * Filled only in the constructor, with one entry for each KEY_ constant. get returns null for
     * any other key.
     */
    HashMap hm = new HashMap();

    public CertFieldMap(CertParse cp) {
        hm.put(KEY_VERSION, String.valueOf(cp.getVersion()));
        hm.put(KEY_SIGALGNAME, cp.getSigAlgName());

        // getSerialNumber, getNotBefore and getNotAfter must not return null, or construction
        // fails with a NullPointerException from toString.
        hm.put(KEY_SERIAL, cp.getSerialNumber().toString());

        hm.put(KEY_ISSUER_CITY, cp.getIssuer(DN_LOCATION));
        hm.put(KEY_ISSUER_CN, cp.getIssuer(DN_CN));
        hm.put(KEY_ISSUER_COUNTRY, cp.getIssuer(DN_COUNTRY));
        hm.put(KEY_ISSUER_EMAIL, cp.getIssuer(DN_EMAIL));
        hm.put(KEY_ISSUER_GIVENNAME, cp.getIssuer(DN_GIVENNAME));
        hm.put(KEY_ISSUER_ORG, cp.getIssuer(DN_ORG));
        hm.put(KEY_ISSUER_ORGUNIT, cp.getIssuer(DN_ORGUNIT));
        hm.put(KEY_ISSUER_ALIAS, cp.getIssuer(DN_ALIAS));
        hm.put(KEY_ISSUER_STATE, cp.getIssuer(DN_STATE));

        hm.put(KEY_SUBJECT_CITY, cp.getSubject(DN_LOCATION));
        hm.put(KEY_SUBJECT_CN, cp.getSubject(DN_CN));
        hm.put(KEY_SUBJECT_COUNTRY, cp.getSubject(DN_COUNTRY));
        hm.put(KEY_SUBJECT_EMAIL, cp.getSubject(DN_EMAIL));
        hm.put(KEY_SUBJECT_GIVENNAME, cp.getSubject(DN_GIVENNAME));
        hm.put(KEY_SUBJECT_ORG, cp.getSubject(DN_ORG));
        hm.put(KEY_SUBJECT_ORGUNIT, cp.getSubject(DN_ORGUNIT));
        hm.put(KEY_SUBJECT_ALIAS, cp.getSubject(DN_ALIAS));
        hm.put(KEY_SUBJECT_STATE, cp.getSubject(DN_STATE));

        // The dates are stored through toString, so their text format depends on the type
        // CertParse returns.
        hm.put(KEY_NOTBEFORE, cp.getNotBefore().toString());
        hm.put(KEY_NOTAFTER, cp.getNotAfter().toString());

        // The key-usage flags become a bit string with one character per flag, in array order. For
        // example, {true, false, true} gives "101", and the length matches the array length.
        boolean[] usage = cp.getKeyUsage();
        String fusage = new String();

        for (int i = 0; i < usage.length; i++) {
            if (usage[i])
                fusage += "1";
            else
                fusage += "0";
        }

        hm.put(KEY_USAGE, fusage);
    }

    /**
     * This is the HashMap's live key view, so removing a key through it also removes that entry
     * from this map.
     */
    public Set keySet() {
        return hm.keySet();
    }

    public String get(String key) {
        return (String) hm.get(key);
    }

    /**
     * An absent key, whose value is null, matches only a null expected value. Otherwise the
     * comparison is an exact, case-sensitive equals; for example, test("usage", "101") is true for
     * the flags {true, false, true}.
     */
    public boolean test(String key, String value) {
        String act = get(key);

        if (act == null)
            return value == null;

        return act.equals(value);
    }


}
