/*
 * Holds the fields of an electronic seal as a plain bean, filled either by setters after the empty
 * constructor or in one pass from an ISealParser. The parser constructor turns the issuer and user
 * names into text, splits the holder name into its common name, phone and alias, and stores the
 * seal picture as Base64 text that getPictureData decodes back into bytes. Setters keep arrays and
 * dates by reference without copying, so a caller that changes one afterwards changes what this
 * object holds.
 */
package com.quasadex.seseal;

import java.util.Date;

import org3.bouncycastle.util.encoders.Base64;

public class SealInfo {

	/**
	 * 电子印章数据包版本
	 */
	private int version;
	/**
	 * 序列号
	 */
	private String sealSerialNumber;
	/**
	 * 印章签名算法标识
	 */
	private String algorithmIdentifier;
	/**
	 * 印章版本
	 */
	private int sealVersion;
	/**
	 * 印章类型
	 */
	private int sealType;
	/**
	 * 印章标识
	 */
	private String sealIdentifier;
	/**
	 * 印章名称
	 */
	private String sealName;
	/**
	 * 印章制章单位
	 */
	private String sealIssuer;
	/**
	 * 印章使用单位
	 */
	private String sealUser;
	/**
	 * 印章持有人
	 */
	private String sealHolder;
	/**
	 * 印章持有人电话
	 */
	private String sealHolderPhone;
	/**
	 * 印章持有人id
	 */
	private String sealHolderId;
	/**
	 * 印章绑定证书类型
	 */
	private int certBindingType;
	/**
	 * 印章绑定证书
	 */
	private String certBindingValue;

	/**
	 * 印章绑定证书名称
	 */
	private String certBindingName;


	/**
	 * Certificate text copied from the parser's getCert; this class stores it as given and never
	 * parses it.
	 */
	private String cert;


	/**
	 * 制章时间
	 */
	private Date issuerTime;
	/**
	 * 宽
	 */
	private int width;
	/**
	 * 高
	 */
	private int height;
	/**
	 * 印章数据
	 */
	private String picture;
	/**
	 * 有效起始日期
	 */
	private Date beginDate;
	/**
	 * 有效过期日期
	 */
	private Date endDate;
	/**
	 * 印章文件类型
	 */
	private String pictureType;

	/**
	 * These three come from the parser's seal issuer certificate getters and stay null after the
	 * empty constructor until their setters run.
	 */
	private DN sealIssuerCertInfoDN;
	private Date sealIssuerCertInfoNotAfter;
	private String sealIssuerCertInfoSN;

	/**
	 * Bytes from the parser's getTBSign; this class only stores them, next to signedData from
	 * getSignedData.
	 */
	private byte[] tbSign;

	private byte[] signedData;

	/**
	 * Text from the parser's getSealMakerCert, stored as given.
	 */
	private String sealMakerCert;

	public byte[] getSignedData() {
		return signedData;
	}

	public void setSignedData(byte[] signedData) {
		this.signedData = signedData;
	}

	public byte[] getTbSign() {
		return tbSign;
	}

	public void setTbSign(byte[] tbSign) {
		this.tbSign = tbSign;
	}

	public String getSealMakerCert() {
		return sealMakerCert;
	}

	public void setSealMakerCert(String sealMakerCert) {
		this.sealMakerCert = sealMakerCert;
	}

	public String getCertBindingName() {
		return certBindingName;
	}

	public void setCertBindingName(String certBindingName) {
		this.certBindingName = certBindingName;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSealSerialNumber() {
		return sealSerialNumber;
	}

	public void setSealSerialNumber(String sealSerialNumber) {
		this.sealSerialNumber = sealSerialNumber;
	}

	public String getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	public void setAlgorithmIdentifier(String algorithmIdentifier) {
		this.algorithmIdentifier = algorithmIdentifier;
	}

	public int getSealVersion() {
		return sealVersion;
	}

	public void setSealVersion(int sealVersion) {
		this.sealVersion = sealVersion;
	}

	public int getSealType() {
		return sealType;
	}

	public void setSealType(int sealType) {
		this.sealType = sealType;
	}

	public String getSealIdentifier() {
		return sealIdentifier;
	}

	public void setSealIdentifier(String sealIdentifier) {
		this.sealIdentifier = sealIdentifier;
	}

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public String getSealIssuer() {
		return sealIssuer;
	}

	public void setSealIssuer(String sealIssuer) {
		this.sealIssuer = sealIssuer;
	}

	public String getSealUser() {
		return sealUser;
	}

	public void setSealUser(String sealUser) {
		this.sealUser = sealUser;
	}

	public String getSealHolder() {
		return sealHolder;
	}

	public void setSealHolder(String sealHolder) {
		this.sealHolder = sealHolder;
	}

	public int getCertBindingType() {
		return certBindingType;
	}

	public void setCertBindingType(int certBindingType) {
		this.certBindingType = certBindingType;
	}

	public String getCertBindingValue() {
		return certBindingValue;
	}

	public void setCertBindingValue(String certBindingValue) {
		this.certBindingValue = certBindingValue;
	}

	public Date getIssuerTime() {
		return issuerTime;
	}

	public void setIssuerTime(Date issuerTime) {
		this.issuerTime = issuerTime;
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

	public String getPicture() {
		return picture;
	}

	/**
	 * Decodes the Base64 text in picture back into image bytes, undoing the encoding in the parser
	 * constructor. Picture must be set first, since getBytes on a null picture throws
	 * NullPointerException. Each call decodes again and returns a new array.
	 */
	public byte[] getPictureData() {
		byte[] imageData = Base64.decode(picture.getBytes());
		return imageData;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getPictureType() {
		return pictureType;
	}

	public void setPictureType(String pictureType) {
		this.pictureType = pictureType;
	}


	public DN getSealIssuerCertInfoDN() {
		return sealIssuerCertInfoDN;
	}

	public void setSealIssuerCertInfoDN(DN sealIssuerCertInfoDN) {
		this.sealIssuerCertInfoDN = sealIssuerCertInfoDN;
	}


	public String getSealIssuerCertInfoSN() {
		return sealIssuerCertInfoSN;
	}

	public void setSealIssuerCertInfoSN(String sealIssuerCertInfoSN) {
		this.sealIssuerCertInfoSN = sealIssuerCertInfoSN;
	}

	public Date getSealIssuerCertInfoNotAfter() {
		return sealIssuerCertInfoNotAfter;
	}

	public void setSealIssuerCertInfoNotAfter(Date sealIssuerCertInfoNotAfter) {
		this.sealIssuerCertInfoNotAfter = sealIssuerCertInfoNotAfter;
	}

	public String getSealHolderPhone() {
		return sealHolderPhone;
	}

	public void setSealHolderPhone(String sealHolderPhone) {
		this.sealHolderPhone = sealHolderPhone;
	}

	public String getSealHolderId() {
		return sealHolderId;
	}

	public void setSealHolderId(String sealHolderId) {
		this.sealHolderId = sealHolderId;
	}

	/**
	 * Leaves objects null and ints at zero, so a caller filling this by setters must set picture
	 * before calling getPictureData.
	 */
	public SealInfo()
	{

	}

	public void verify() throws Exception
	{
		return;
	}

	/**
	 * Copies every value from the parser in the order shown. The issuer, user and holder getters
	 * are called again after their null checks, so the parser must return the same value on each
	 * call for the check to hold.
	 */
	public SealInfo(ISealParser parse)
	{
		setVersion(parse.getVersion());
		setSealSerialNumber(parse.getSerialNumber());
		setAlgorithmIdentifier(parse.getSignatureAlgorithm());
		setSealVersion(parse.getSealVersion());
		setSealType(parse.getSealType());
		setSealIdentifier(parse.getSealIdentifier());
		setSealName(parse.getSealName());


		// Issuer and user are stored as the text of their toString; when the parser gives none,
		// the field stays null instead of becoming the text null.
		if(parse.getSealIssuer() != null)
		{
			setSealIssuer(parse.getSealIssuer().toString());
		}
		if(parse.getSealUser() != null)
		{
			setSealUser(parse.getSealUser().toString());
		}
		// The holder is split into three fields from its CN, phone and alias; with no holder, all
		// three stay null.
		if(parse.getSealHolder() != null)
		{
			setSealHolder(parse.getSealHolder().getCN());
			setSealHolderPhone(parse.getSealHolder().getPhone());
			setSealHolderId(parse.getSealHolder().getAlias());
		}

		// Cert binding type, value and name are copied without any check, as are the time and
		// picture size values below.
		setCertBindingType(parse.getCertBindingType());
		setCertBindingValue(parse.getCertBindingValue());
		setCertBindingName(parse.getCertBindingName());

		setIssuerTime(parse.getIssuerTime());
		setWidth(parse.getSealPicWidth());
		setHeight(parse.getSealPicHeight());
		setPictureType(parse.getSealPicType());
		// The raw picture bytes become Base64 text here, so the stored text decodes back, through
		// getPictureData, to the bytes the parser gave.
		setPicture(new String(Base64.encode(parse.getSealPic())));
		setBeginDate(parse.getSealStartTime());
		setEndDate(parse.getSealExpiryTime());


		setSealIssuerCertInfoSN(parse.getSealIssuerCertInfoSN());
		setSealIssuerCertInfoDN(parse.getSealIssuerCertInfoDN());
		setSealIssuerCertInfoNotAfter(parse.getSealIssuerCertInfoNotAfter());

		setTbSign(parse.getTBSign());
		setSignedData(parse.getSignedData());

		setCert(parse.getCert());
		setSealMakerCert(parse.getSealMakerCert());
		// Unlike the picture, this value arrives as text and is stored without re-encoding.
		setSealBase64(parse.getSealBase64());
	}

	/**
	 * Seal text from the parser's getSealBase64; it is declared after the constructor but has no
	 * initializer, so that position has no effect on the value set there.
	 */
	private String sealBase64;

	public String getSealBase64() {
		return sealBase64;
	}

	public void setSealBase64(String sealBase64) {
		this.sealBase64 = sealBase64;
	}
}
