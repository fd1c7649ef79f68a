/*
 * Supplies the certificate PEM markers to AbstractCertBase; each constructor passes its text,
 * bytes or stream to the matching base constructor, which may throw CertCodingException.
 */
package com.tellafen.pki;

import java.io.InputStream;

/**
 * X.509证书对象，pem头尾为“BEGIN CERTIFICATE”和“END CERTIFICATE”
 */
public class Cert extends AbstractCertBase {

    public Cert() {
    }

    public Cert(String c) throws CertCodingException {
        super(c);
    }

    public Cert(byte[] c) throws CertCodingException {
        super(c);
    }

    public Cert(InputStream in) throws CertCodingException {
        super(in);
    }

    @Override
    protected String getBegin() {
        return "BEGIN CERTIFICATE";
    }

    @Override
    protected String getEnd() {
        return "END CERTIFICATE";
    }
}
