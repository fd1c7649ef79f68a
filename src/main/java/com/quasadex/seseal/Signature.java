/*
 * Holds the fields of a parsed electronic signature as a plain bean, filled by setters or in one
 * pass from an ISignatureParser. The parser constructor picks between alternative forms: the whole
 * seal as Base64 or only its issuer and serial number, a timestamp or a plain time, and the signer
 * certificate or only its DN, serial number and expiry. Optional parts are copied only when the
 * parser returns non-null, so absent ones keep Java defaults. The Typeface and the auth and
 * picture fields are set only through their setters.
 */
package com.quasadex.seseal;

import android.graphics.Typeface;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Signature {

	private String appName;
	private String appVersion;
	private String docName;
	private String hostIp;
	private String hostMac;
	private String computerName;
	/**
	 * The fields format, fontName, fontSize, color and position are filled together, and only when
	 * the parser gives a time display format.
	 */
	private int format;
    private String fontName;
    private int fontSize;
    private int color;
    private String position;

	/**
	 * The fields sealIssuer and sealSn are filled only when the parser has no Base64 seal;
	 * otherwise sealBase64 is filled instead.
	 */
	private DN sealIssuer;
	private String sealSn;
	private String cert;

	/**
	 * Timestamp text from the parser; when it is present, timeInfo is left null.
	 */
	private String timestamp;

	private int version;
	public byte[] getSignedValue() {
		return signedValue;
	}

	public void setSignedValue(byte[] signedValue) {
		this.signedValue = signedValue;
	}

	private String digestAlgorithm;
	/**
	 * Both digest and dataHash are set from the parser's getDigest.
	 */
	private byte[] digest;

	/**
	 * Fixed-size lists made by Arrays.asList over the parser's arrays, or null when the parser has
	 * none.
	 */
	private List<String> crls;
	private List<String> certificates;
	private byte[] signedValue;
	private byte[] content;
	private byte[] dataHash;
	/**
	 * Stays 0 when the parser gives no value.
	 */
	private int contentGenAlgVersion;

	private String signatureAlgorithmName;

	/**
	 * The auth fields and the hand and text picture fields with their MD strings are never set by
	 * the parser constructor.
	 */
	private String authDataSum;
	private int authType;


	private byte[] handSignPic;
	private String handSignPicMD;
	private byte[] textSignPic;
	private String textSignPicMD;

	private byte[] tbsSign;

	public byte[] getTbsSign() {
		return tbsSign;
	}

	public void setTbsSign(byte[] tbsSign) {
		this.tbsSign = tbsSign;
	}

	private Typeface typeface;

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public String getAuthDataSum() {
		return authDataSum;
	}

	public void setAuthDataSum(String authDataSum) {
		this.authDataSum = authDataSum;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public byte[] getHandSignPic() {
		return handSignPic;
	}

	public void setHandSignPic(byte[] handSignPic) {
		this.handSignPic = handSignPic;
	}

	public String getHandSignPicMD() {
		return handSignPicMD;
	}

	public void setHandSignPicMD(String handSignPicMD) {
		this.handSignPicMD = handSignPicMD;
	}

	public byte[] getTextSignPic() {
		return textSignPic;
	}

	public void setTextSignPic(byte[] textSignPic) {
		this.textSignPic = textSignPic;
	}

	public String getTextSignPicMD() {
		return textSignPicMD;
	}

	public void setTextSignPicMD(String textSignPicMD) {
		this.textSignPicMD = textSignPicMD;
	}

	private int softVersionType;
	private String softVersion;


	private String sealBase64;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSealBase64() {
		return sealBase64;
	}

	public void setSealBase64(String sealBase64) {
		this.sealBase64 = sealBase64;
	}

	/**
	 * The signer's DN, serial number and expiry are filled only when the parser has no certificate
	 * text.
	 */
	private String signCertSN;
	private DN signCertDN;
	private Date signCertNotAfter;
	private Date timeInfo;

	public Date getTimeInfo() {
		return timeInfo;
	}

	public void setTimeInfo(Date timeInfo) {
		this.timeInfo = timeInfo;
	}

	public byte[] getDataHash() {
		return dataHash;
	}

	public void setDataHash(byte[] dataHash) {
		this.dataHash = dataHash;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public String getSignatureAlgorithmName() {
		return signatureAlgorithmName;
	}

	public void setSignatureAlgorithmName(String signatureAlgorithmName) {
		this.signatureAlgorithmName = signatureAlgorithmName;
	}

	public int getContentGenAlgVersion() {
		return contentGenAlgVersion;
	}

	public void setContentGenAlgVersion(int contentGenAlgVersion) {
		this.contentGenAlgVersion = contentGenAlgVersion;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getHostMac() {
		return hostMac;
	}

	public void setHostMac(String hostMac) {
		this.hostMac = hostMac;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getSoftVersionType() {
		return softVersionType;
	}

	public void setSoftVersionType(int softVersionType) {
		this.softVersionType = softVersionType;
	}

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public List<String> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<String> certificates) {
		this.certificates = certificates;
	}

	public List<String> getCrls() {
		return crls;
	}

	public void setCrls(List<String> crls) {
		this.crls = crls;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public DN getSignCertDN() {
		return signCertDN;
	}

	public void setSignCertDN(DN signCertDN) {
		this.signCertDN = signCertDN;
	}

	public String getSignCertSN() {
		return signCertSN;
	}

	public void setSignCertSN(String signCertSN) {
		this.signCertSN = signCertSN;
	}

	public Date getSignCertNotAfter() {
		return signCertNotAfter;
	}

	public void setSignCertNotAfter(Date signCertNotAfter) {
		this.signCertNotAfter = signCertNotAfter;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public byte[] getDigest() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}

	public Signature()
	{

	}

	public DN getSealIssuer() {
		return sealIssuer;
	}

	public void setSealIssuer(DN sealIssuer) {
		this.sealIssuer = sealIssuer;
	}

	public String getSealSn() {
		return sealSn;
	}

	public void setSealSn(String sealSn) {
		this.sealSn = sealSn;
	}


	/**
	 * Copies from the parser in the order shown. Several getters are called twice, once for the
	 * null check and once for the value, so the parser must return the same value each time.
	 */
	public Signature(ISignatureParser parse)
	{
		setVersion(parse.getVersion());
		// With a Base64 seal, the issuer name and serial number are not read at all.
		if(parse.getSealB64() != null)
			setSealBase64(parse.getSealB64());
		else
		{
			setSealIssuer(parse.getSealIssuerName());
			setSealSn(parse.getSealSerialNumber());
		}
		// Only one of timestamp and timeInfo is set from the parser, with the timestamp taking
		// precedence.
		if(parse.getTimeStampB64() != null)
		{
			setTimestamp(parse.getTimeStampB64());
		}
		else
		{
			setTimeInfo(parse.getTime());
		}
		setDataHash(parse.getDigest());

		if(parse.getSignCert() != null)
		{
			setCert(parse.getSignCert());
		}
		else
		{
			setSignCertDN(parse.getSignCertDN());
			setSignCertSN(parse.getSignCertSN());
			setSignCertNotAfter(parse.getSignCertNotAfter());
		}

		if(parse.getAuthSignAlg() != null)
		{
			setSignatureAlgorithmName(parse.getAuthSignAlg());
		}

		// This getter returns a reference type that is unboxed into the int setter, and unboxing
		// null would throw NullPointerException, so the check keeps the field at 0 instead.
		if(parse.getContentGenAlgVersion() != null)
			setContentGenAlgVersion(parse.getContentGenAlgVersion());

		if(parse.getAppInfoName() != null)
		{
			setAppName(parse.getAppInfoName());
		}
		if(parse.getAppInfoVersion() != null)
		{
			setAppVersion(parse.getAppInfoVersion());
		}

		setDocName(parse.getDocName());

		if(parse.getHostInfoIp() != null)
		{
			setHostIp(parse.getHostInfoIp());
		}
		if(parse.getHostInfoMacAddress() != null)
		{
			setHostMac(parse.getHostInfoMacAddress());
		}
		if(parse.getHostInfoComputerName() != null)
		{
			setComputerName(parse.getHostInfoComputerName());
		}
		// Without a display format, all five settings are skipped: format, fontSize and color stay
		// 0, and fontName and position stay null.
		if(parse.getSignTimeShowFormat() != null)
		{
			setFormat(parse.getSignTimeShowFormat());
			setFontName(parse.getSignTimeFontName());
			setFontSize(parse.getSignTimeFontSize());
			setColor(parse.getSignTimeColor());
			setPosition(parse.getSignTimePosition());
		}
		// Software version type and version are copied with no null check.
		setSoftVersionType(parse.getSealSoftVersionType());
		setSoftVersion(parse.getSealSoftVersion());

		if(parse.getContent() != null)
			setContent(parse.getContent());
		// Arrays.asList returns lists backed by the parser's arrays, so add and remove throw
		// UnsupportedOperationException and a change to an array shows through the list.
		if(parse.getCertificates() != null)
			setCertificates(Arrays.asList(parse.getCertificates()));
		if(parse.getCrls() != null)
			setCrls(Arrays.asList(parse.getCrls()));
		if(parse.getSignedValue() != null)
			setSignedValue(parse.getSignedValue());
		setDigestAlgorithm(parse.getDigestAlgorithm());
		setDigest(parse.getDigest());
		setTbsSign(parse.getTbsSign());
		// Copies signedValue again without the null check above, so the field ends as whatever the
		// parser returns, null included.
		setSignedValue(parse.getSignedValue());
	}


}
