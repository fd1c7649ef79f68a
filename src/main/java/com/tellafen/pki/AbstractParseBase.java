/*
 * Converts comma-separated distinguished-name strings into short attribute labels. Two static
 * ordered maps link attribute names such as "EMAILADDRESS" to labels such as "E", and
 * all_dnnamemap has two more entries than dnnamemap. DNnameMapping and AllDNnameMapping split a DN
 * into key=value pairs and rebuild it in their map's insertion order with the short labels,
 * dropping any attribute that is not mapped. findSeg fetches a single value, and dnIndextoString
 * turns a numeric index into one of the DN_ label constants.
 */
package com.tellafen.pki;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public abstract class AbstractParseBase implements com.tellafen.pki.ParseBase {


        /**
         * These short labels are what callers such as CertFieldMap pass in to choose an attribute.
         */
        public static final String DN_COUNTRY="C";
        public static final String DN_ORG="O";
        public static final String DN_EMAIL="E";
        public static final String DN_GIVENNAME="G";
        public static final String DN_ALIAS="ALIAS";
        public static final String DN_TITLE="T";
        public static final String DN_CN="CN";
        public static final String DN_ORGUNIT="OU";
        public static final String DN_STATE="ST";//Province Name
        public static final String DN_LOCATION="L";
        public static final String DN_SURNAME="SN";
        public static final String DN_PHONE="PHONE";
        public static final String DN_DS_GLJG="DSGLJG";
        public static final String DN_DS_COM_NO="DSCOMNO";
        
    /**
     * A LinkedHashMap keeps insertion order, and that order fixes the order of attributes in
     * AllDNnameMapping's output. The map is static and mutable, so it is shared by every instance.
     */
    protected static Map all_dnnamemap = new LinkedHashMap();

    /**
     * Holds the same entries as all_dnnamemap except the DSCOMNO and DSGLJG ones, so DNnameMapping
     * leaves those attributes out.
     */
    protected static Map dnnamemap = new LinkedHashMap();

    static {

        all_dnnamemap.put("CN", "CN");

        all_dnnamemap.put("C", "C");

        all_dnnamemap.put("O", "O");

        all_dnnamemap.put("OU", "OU");

        // The output label for ST is "S", not the DN_STATE value "ST".
        all_dnnamemap.put("ST", "S");

        all_dnnamemap.put("L", "L");

        all_dnnamemap.put("EMAILADDRESS", "E");

        all_dnnamemap.put("GIVENNAME", "G");

        all_dnnamemap.put("OID.2.5.4.1", "ALIAS");

        all_dnnamemap.put("T", "T");

        all_dnnamemap.put("SURNAME", "SN");

        all_dnnamemap.put("OID.2.5.4.20", "PHONE");

        all_dnnamemap.put("OID.1.2.156.112586.1.2", "DSCOMNO");

        all_dnnamemap.put("OID.1.2.156.112586.1.1", "DSGLJG");

        dnnamemap.put("CN", "CN");

        dnnamemap.put("C", "C");

        dnnamemap.put("O", "O");

        dnnamemap.put("OU", "OU");

        dnnamemap.put("ST", "S");

        dnnamemap.put("L", "L");

        dnnamemap.put("EMAILADDRESS", "E");

        dnnamemap.put("GIVENNAME", "G");

        dnnamemap.put("OID.2.5.4.1", "ALIAS");

        dnnamemap.put("T", "T");

        dnnamemap.put("SURNAME", "SN");

        dnnamemap.put("OID.2.5.4.20", "PHONE");

    }




    /**
     * Splits s on commas and returns the text after "=" in the first trimmed token that starts
     * with dn followed by "=", or "" if no token matches. Because "=" is part of the prefix, dn
     * "C" does not match a "CN=" token. For example, s "CN=A, O=B" with dn "O" gives "B".
     */
    protected String findSeg(String s,String dn) {
        StringTokenizer st = new StringTokenizer(s,",",false);

        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if(token.startsWith(dn+"="))
                return token.substring(dn.length()+1);
        }
        return "";
    }

    protected String DNnameMapping(String dnstring) {

        StringBuffer sb = new StringBuffer();
        // Every comma splits, so a value that contains a comma is broken into pieces, and a piece
        // without "=" is then skipped.
        StringTokenizer st = new StringTokenizer(dnstring, ",", false);
        Map dnbuffer = new HashMap();

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            token = token.trim();
            int index = token.indexOf("=");

            // Tokens with no "=" (index -1) or starting with "=" (index 0) are skipped.
            if (index <= 0) {
                continue;
            }


            String key = token.substring(0, index);
            String value = token.substring(index + 1, token.length());

            // Keys keep their original case, so the lookup below is case-sensitive: "emailAddress"
            // does not match "EMAILADDRESS". If a key appears twice, the later value replaces the
            // earlier one, so of two OU entries only the last survives.
            dnbuffer.put(token.substring(0, index), token.substring(index + 1, token.length()));

        }
        //这一段是将所有都符合条件的输出
        Set s = dnnamemap.keySet();

        // The loop walks the map, not the input, so the output follows the map's order whatever
        // the input order is. For example, "O=Org1, CN=N1, SURNAME=Z" becomes "CN=N1,O=Org1,SN=Z".
        for (Iterator i = s.iterator(); i.hasNext();) {
            String key = (String) i.next();


            String value = (String) dnbuffer.get(key);


            if (value == null) {
                continue;
            }


            Object dnalias = dnnamemap.get(key);

            sb.append((String) dnnamemap.get(key) + "=" + value + ",");
        }


        //去除最后的逗号

        String r = sb.toString();

        // This drops the trailing comma. If no attribute matched, the result is "".
        if (r.endsWith(",")) {
            r = r.substring(0, r.length() - 1);
        }


        return r;

    }

    /**
     * Works the same way as DNnameMapping but uses all_dnnamemap, so the output can also contain
     * DSCOMNO and DSGLJG, in that order.
     */
    protected String AllDNnameMapping(String dnstring) {

        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(dnstring, ",", false);
        Map dnbuffer = new HashMap();

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            token = token.trim();
            int index = token.indexOf("=");

            if (index <= 0) {
                continue;
            }


            String key = token.substring(0, index);
            String value = token.substring(index + 1, token.length());

            dnbuffer.put(token.substring(0, index), token.substring(index + 1, token.length()));

        }
        //这一段是将所有都符合条件的输出
        Set s = all_dnnamemap.keySet();

        for (Iterator i = s.iterator(); i.hasNext();) {
            String key = (String) i.next();


            String value = (String) dnbuffer.get(key);


            if (value == null) {
                continue;
            }


            Object dnalias = all_dnnamemap.get(key);

            sb.append((String) all_dnnamemap.get(key) + "=" + value + ",");
        }


        //去除最后的逗号

        String r = sb.toString();

        if (r.endsWith(",")) {
            r = r.substring(0, r.length() - 1);
        }


        return r;

    }

    /**
     * Indices 0 to 10 map in order from CN to SN, and 15, 16 and 17 map to PHONE, DSGLJG and
     * DSCOMNO. Any other index, including 11 to 14 and negative values, gives null, which callers
     * must handle.
     */
    protected String dnIndextoString(int index){
        String dn;
         switch(index){

        case 0: dn= AbstractParseBase.DN_CN;

               break;           

        case 1: dn= AbstractParseBase.DN_COUNTRY;

               break;           

        case 2: dn= AbstractParseBase.DN_ORG;

               break;          

        case 3: dn= AbstractParseBase.DN_ORGUNIT;

               break;            

        case 4: dn= AbstractParseBase.DN_STATE;

               break;          

        case 5: dn= AbstractParseBase.DN_LOCATION;

               break;           

        case 6: dn= AbstractParseBase.DN_EMAIL;

               break;           

        case 7: dn= AbstractParseBase.DN_GIVENNAME;

                break;           

        case 8: dn= AbstractParseBase.DN_ALIAS;

                break;           

        case 9: dn= AbstractParseBase.DN_TITLE;

               break;         

        case 10: dn= AbstractParseBase.DN_SURNAME;

               break;         

        case 15: dn= AbstractParseBase.DN_PHONE;

               break;          

        case 16: dn= AbstractParseBase.DN_DS_GLJG;

                break;           

        case 17: dn= AbstractParseBase.DN_DS_COM_NO;

                break;           
        default: dn=null;

                break;
    }

     return dn;
    
    }    


}
