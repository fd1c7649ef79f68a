/*
 * Pairs a seal object from the PDF seal library with two plain strings, the authorisation end and
 * the company name, as public fields with getters and setters.
 */
package com.wk.mobilesignaar.utils.check.model;

import com.quasadex.pdf.seal.IPDFSeal;

/**
 * A seal authorised to the user, with the authorisation's end and company.
 */
public class PDFSealModel {
    public IPDFSeal ipdfSeal;
    /**
     * Kept as a string exactly as set; nothing here parses it or checks it as a date.
     */
    public String authEnd;
    public String companyName;

    public IPDFSeal getIpdfSeal() {
        return ipdfSeal;
    }

    public void setIpdfSeal(IPDFSeal ipdfSeal) {
        this.ipdfSeal = ipdfSeal;
    }

    public String getAuthEnd() {
        return authEnd;
    }

    public void setAuthEnd(String authEnd) {
        this.authEnd = authEnd;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
