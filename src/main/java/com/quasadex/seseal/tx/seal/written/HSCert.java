/*
 * Wraps a Base64 certificate, parsed through CertParse with the BouncyCastle provider, and at
 * construction derives an identifying "unique" value from its subject. The unique type is fixed at
 * 1 and the name at GOrCN, so the value is the subject's G or CN, whichever is longer. uniqueName
 * then records which of the two was taken. Getters expose the original Base64 text, the issuer CN,
 * the decimal serial number and the expiry date.
 */
package com.quasadex.seseal.tx.seal.written;

import com.tellafen.pki.Cert;
import com.tellafen.pki.CertParse;

import java.security.Security;
import java.util.Date;

import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 证书类
 *
 */
public class HSCert extends CertParse {

    private String base64, unique, uniqueName;
    private int uniqueType;


    static {
        // Registers BouncyCastle when the class loads, so the "BC" provider name passed to the
        // parent constructor can be resolved.
        Security.addProvider(new org3.bouncycastle.jce.provider.BouncyCastleProvider());
    }

    public HSCert(String certB64) throws Exception {
    	super(new Cert(certB64), "BC");
    	
        base64 = certB64;

        super.getIssuer("CN");
        this.uniqueType = 1;
        this.uniqueName = "GOrCN";

        // "GOrCN": take whichever of the subject's G and CN is longer
        if ("1".equals(""+this.uniqueType)) {
            if ("GOrCN".equals(this.uniqueName)) {
                String g = super.getSubject("G");
                String cn = super.getSubject("CN");
                // Equal lengths fall to CN; for example, G "AB" against CN "XY" gives uniqueName
                // CN and unique "XY".
                if(g.length()>cn.length()){
                    this.uniqueName = "G";
                    this.unique = g;
                }else{
                    this.uniqueName = "CN";
                    this.unique = cn;
                }
            } else {
                this.unique = super.getSubject(this.uniqueName.toUpperCase());
            }
        }
        if ("2".equals(""+this.uniqueType)) {
            this.unique = Base64.toBase64String(super.getExtensionValue(this.uniqueName.toUpperCase()));
        }
        if ("3".equals(""+this.uniqueType)) {
            this.unique = super.getSubject();
        }
    }

    public String getBase64() {
        return base64;
    }

    public String getIssue() {
        return super.getIssuer("CN");
    }

    public String getUniqueName() {
        return this.uniqueName;
    }

    public int getUniqueType() {
        return this.uniqueType;
    }

    public String getUnique() {
        return this.unique;
    }
    private  String noAfter ;
    private String sn;
    public String getSn() {
        // Reads the serial from the parsed certificate on each call and returns it as a decimal
        // string.
        return super.getSerialNumberDecString();
    }

    @Override
    public Date getNotAfter() {
        return super.getNotAfter();
    }
}
