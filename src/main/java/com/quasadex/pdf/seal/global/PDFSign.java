package com.quasadex.pdf.seal.global;

import com.quasadex.pdf.seal.IPDFCert;

/**
 * Plain holder for one signature's properties and its IPDFCert. authDataSum is a bit set recording
 * which kinds of authentication data are attached.
 */
public class PDFSign {

	private int version;
	private int authType;
	private String certName;
	private int width;
	private int height;
	private String pictureType;
	private String picture;
	/**
	 * Bits 4 to 8 flag Autograph, Fingerprint, IDCard, Audio and Video; the getter ignores all
	 * other bits.
	 */
	private int authDataSum;
	private String signName; 

	private IPDFCert mCert = null;
	public IPDFCert getCert() { return this.mCert; }
	public void setCert(IPDFCert cert) { this.mCert = cert; }
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getAuthType() {
		return authType;
	}
	public void setAuthType(int authType) {
		this.authType = authType;
	}
	public String getCertName() {
		return certName;
	}
	public void setCertName(String certName) {
		this.certName = certName;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getPictureType() {
		return pictureType;
	}
	public void setPictureType(String pictureType) {
		this.pictureType = pictureType;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
    /**
     * Returns names rather than the stored int: it lists the set flags in bit order, joined by
     * commas, with the trailing comma removed. For example 0x30 sets bits 4 and 5 and gives
     * "Autograph,Fingerprint"; with no flags set it gives an empty string.
     */
    public String getAuthDataSum() {
        StringBuilder sb = new StringBuilder();
        if ((authDataSum >> 4 & 0x00000001) != 0) sb.append("Autograph,");
        if ((authDataSum >> 5 & 0x00000001) != 0) sb.append("Fingerprint,");
        if ((authDataSum >> 6 & 0x00000001) != 0) sb.append("IDCard,");
        if ((authDataSum >> 7 & 0x00000001) != 0) sb.append("Audio,");
        if ((authDataSum >> 8 & 0x00000001) != 0) sb.append("Video,");
        if (sb.length() != 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Replaces the whole bit set at once, while the setHave methods each add one bit.
     */
    public void setAuthDataSum(int authDataSum) {
        this.authDataSum = authDataSum;
    }

    public void setHaveAutograph() {
        // 0x10 is bit 4, the Autograph flag.
        this.authDataSum |= 0x00000010;
    }
    
    public void setHaveFingerprint() {
        // 0x20 is bit 5, the Fingerprint flag; calling both setters leaves 0x30.
        this.authDataSum |= 0x00000020;
    }
    
	public String getSignName() {
		return signName;
	}
	
	public void setSignName(String signName) {
		this.signName = signName;
	}
}
