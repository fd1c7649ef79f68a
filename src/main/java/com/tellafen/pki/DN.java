/*
 * Holds the attributes of a certificate distinguished name as separate strings, filled either by
 * setters or by parsing a comma-separated KEY=value string in the constructor. toString writes the
 * set attributes back in one fixed key order, and parse recognises the same keys. A string in that
 * order with plain values therefore round-trips unchanged. Equality and hashing use the common
 * name when one is present and otherwise the rendered string, and main runs a self-check that
 * prints booleans.
 */
package com.tellafen.pki;

public class DN {
    /**
     * Each attribute field is null until parse or a setter assigns it, and toString treats null
     * and empty alike as absent.
     */
    private String alias;
    private String commonName;
    private String countryName;
    private String email;
    private String givenName;
    private String localityName;
    private String organizationName;
    private String organizationalUnitname;
    private String stateOrProvinceName;
    private String surname;
    private String telephoneNumber;
    private String title;
    
    public DN() {
    }

    /**
     * Parses dn at once; a null argument throws NullPointerException when parse calls split, and
     * unrecognised keys leave their fields untouched.
     */
    public DN(String dn) {
        this.parse(dn);
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getCountryName() {
        return this.countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGivenName() {
        return this.givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getLocalityName() {
        return this.localityName;
    }

    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

    public String getOrganizationalUnitname() {
        return this.organizationalUnitname;
    }

    public void setOrganizationalUnitname(String organizationalUnitname) {
        this.organizationalUnitname = organizationalUnitname;
    }

    public String getOrganizationName() {
        return this.organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getStateOrProvinceName() {
        return this.stateOrProvinceName;
    }

    public void setStateOrProvinceName(String stateOrProvinceName) {
        this.stateOrProvinceName = stateOrProvinceName;
    }

    public String getSurname() {
        return this.surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getTelephoneNumber() {
        return this.telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Appends each non-empty attribute in the fixed order CN, C, O, OU, S, L, E, G, ALIAS, T,
        // SN, PHONE, each followed by a comma. For example, commonName a and localityName b give
        // CN=a,L=b once the trailing comma is cut below.
        String s = "";
        if ((this.commonName != null) && (this.commonName.length() != 0)) {
            s = s + "CN=" + this.commonName + ",";
        }
        if ((this.countryName != null) && (this.countryName.length() != 0)) {
            s = s + "C=" + this.countryName + ",";
        }
        if ((this.organizationName != null) && (this.organizationName.length() != 0)) {
            s = s + "O=" + this.organizationName + ",";
        }
        if ((this.organizationalUnitname != null) && (this.organizationalUnitname.length() != 0)) {
            s = s + "OU=" + this.organizationalUnitname + ",";
        }
        if ((this.stateOrProvinceName != null) && (this.stateOrProvinceName.length() != 0)) {
            s = s + "S=" + this.stateOrProvinceName + ",";
        }
        if ((this.localityName != null) && (this.localityName.length() != 0)) {
            s = s + "L=" + this.localityName + ",";
        }
        if ((this.email != null) && (this.email.length() != 0)) {
            s = s + "E=" + this.email + ",";
        }
        if ((this.givenName != null) && (this.givenName.length() != 0)) {
            s = s + "G=" + this.givenName + ",";
        }
        if ((this.alias != null) && (this.alias.length() != 0)) {
            s = s + "ALIAS=" + this.alias + ",";
        }
        if ((this.title != null) && (this.title.length() != 0)) {
            s = s + "T=" + this.title + ",";
        }
        if ((this.surname != null) && (this.surname.length() != 0)) {
            s = s + "SN=" + this.surname + ",";
        }
        if ((this.telephoneNumber != null) && (this.telephoneNumber.length() != 0)) {
            s = s + "PHONE=" + this.telephoneNumber + ",";
        }
        // Strips the single trailing comma; when no attribute is set nothing was appended and the
        // empty string is returned.
        if ((s != "") && (s.charAt(s.length() - 1) == ',')) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Splits on every comma, then splits each piece once at its first '=', so ' CN = x=y ' sets
     * commonName to x=y after both sides are trimmed. Pieces without '=' or with an empty key or
     * value are skipped, and key matching is case-sensitive. A repeated key overwrites the earlier
     * one, so the last occurrence wins.
     */
    private void parse(String dn) {
        String[] nodes = dn.split(",");
        for (int i = 0; i < nodes.length; i++) {
            String[] n = nodes[i].trim().split("=", 2);
            if (n.length == 2) {
                n[0] = n[0].trim();
                n[1] = n[1].trim();
                if ((n[0].length() != 0) && (n[1].length() != 0)) {
                    // Both ALIAS and OID.2.5.4.1 fill alias; any other key is ignored.
                    if (n[0].equals("CN"))
                        this.commonName = n[1];
                    else if (n[0].equals("C"))
                        this.countryName = n[1];
                    else if (n[0].equals("O"))
                        this.organizationName = n[1];
                    else if (n[0].equals("OU"))
                        this.organizationalUnitname = n[1];
                    else if (n[0].equals("S"))
                        this.stateOrProvinceName = n[1];
                    else if (n[0].equals("L"))
                        this.localityName = n[1];
                    else if (n[0].equals("E"))
                        this.email = n[1];
                    else if (n[0].equals("G"))
                        this.givenName = n[1];
                    else if ((n[0].equals("OID.2.5.4.1")) || (n[0].equals("ALIAS")))
                        this.alias = n[1];
                    else if (n[0].equals("T"))
                        this.title = n[1];
                    else if (n[0].equals("SN"))
                        this.surname = n[1];
                    else if (n[0].equals("PHONE"))
                        this.telephoneNumber = n[1];
                }
            }
        }
    }
    
    /**
     * Compares only common names when both sides have one, ignoring every other attribute. When
     * neither has one the rendered strings must match, and when just one has one the result is
     * false. Null or non-DN arguments give false through the instanceof test.
     */
    @Override
    public boolean equals(Object obj){
        if (!(obj instanceof DN)){
            return false;
        }
        
        DN dn = (DN)obj;
        
        String cn1 = getCommonName();
        String cn2 = dn.getCommonName();
        
        if (cn1 != null && cn2 != null){
            return cn1.equals(cn2);
        }else if(cn1 == null && cn2 == null){
            return this.toString().equals(dn.toString());
        }else{
            return false;
        }
    }

    /**
     * Matches equals: a common name yields its own hash, otherwise the toString hash is used, so
     * objects that are equal always hash alike.
     */
    @Override
    public int hashCode(){
        String cn = getCommonName();
        return cn != null ? cn.hashCode() : this.toString().hashCode();
    }

    /**
     * In this self-check the first ten lines should print true, including the round trip, because
     * the input already follows the toString key order. Of the three equality checks, the first
     * prints true since only common names are compared. The last two print false, one for
     * differing common names and one because only one side has a common name.
     */
    public static void main(String[] args) {
        String dnString = "CN=张三000001,C=中国,O=exampleca,OU=测试证书中心,S=河北,L=石家庄,G=张三,ALIAS=000000000000000000";
        DN dn = new DN(dnString);
        System.out.println(dn.getCommonName().equals("张三000001"));
        System.out.println(dn.getCountryName().equals("中国"));
        System.out.println(dn.getOrganizationName().equals("exampleca"));
        System.out.println(dn.getOrganizationalUnitname().equals("测试证书中心"));
        System.out.println(dn.getStateOrProvinceName().equals("河北"));
        System.out.println(dn.getLocalityName().equals("石家庄"));
        System.out.println(dn.getGivenName().equals("张三"));
        System.out.println(dn.getAlias().equals("000000000000000000"));
        System.out.println(dn.getSurname() == null);
        System.out.println(dn.toString().equals(dnString));
        
        
        System.out.println(new DN("CN=张三000001,C=中国,O=exampleca,OU=测试证书中心,S=河北,L=石家庄,G=张三,ALIAS=000000000000000000").equals(new DN("CN=张三000001")));
        
        System.out.println(new DN("CN=张三000001,C=中国,O=exampleca,OU=测试证书中心,S=河北,L=石家庄,G=张三,ALIAS=000000000000000000").equals(new DN("CN=aaaa,C=中国,O=exampleca,OU=测试证书中心,S=河北,L=石家庄,G=张三,ALIAS=000000000000000000")));
        
        System.out.println(new DN("CN=张三000001,C=中国,O=exampleca,OU=测试证书中心,S=河北,L=石家庄,G=张三,ALIAS=000000000000000000").equals(new DN("C=中国,O=exampleca,OU=测试证书中心,S=河北,L=石家庄,G=张三,ALIAS=000000000000000000")));
    }
}
