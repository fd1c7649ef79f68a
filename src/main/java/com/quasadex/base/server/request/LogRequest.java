/*
 * Data holder for one operation log entry that ServerManager.LogToServer posts to the server.
 * Every value is kept as a String, including numeric codes, sizes and times, and nothing here
 * validates or converts it. Callers fill the fields through the setters before sending. getForm
 * then reads opType through sealResult into a list of name-value pairs in a fixed order, and that
 * list becomes the URL-encoded body of the POST. The form field names match the field names
 * exactly.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 日志记录请求
 *
 */
public class LogRequest implements UrlEncodedForm {

	// 操作类型 1 印章登录 2 印章印文操作 3 保存印章
	private String opType;

	// 印章或证书序列号
	private String sealSN;

	// 终端计算机IP
	private String hostIp;

	// 終端計算機MAC 地址
	private String hostMac;

	// 終端計算機名
	private String hostName;

	// 應用系統名
	private String appName;

	// 應用系統版本號
	private String appVersion;

	// 文档名称
	private String docName;

	// 文档摘要
	private String docDigest;

	// 印章操作结果 >0 录入密码正确，剩余密码输入次数 =0 录入密码正确，用户印章被锁死 =-1 录入密码错误， 超过密码可输入次数 =-2
	// 密码错误
	private String sealResult;

	// 文档大小
	private String docSize;

	// 签名
	private String signature;

	/**
	 * Stores whatever signature text the caller produced; no signing happens in this class.
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	// 原始数据
	private String data;

	public void setDocSize(String docSize) {
		this.docSize = docSize;
	}

	public String getDocSize() {
		return docSize;
	}

	// 签名算法
	private String signAlg;

	public void setSignAlg(String signAlg) {
		this.signAlg = signAlg;
	}

	public String getSignAlg() {
		return signAlg;
	}

	// 时间戳
	private String timeStamp;

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getOpType() {
		return opType;
	}

	public void setSealSN(String sealSN) {
		this.sealSN = sealSN;
	}

	public String getSealSN() {
		return sealSN;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostMac(String hostMac) {
		this.hostMac = hostMac;
	}

	public String getHostMac() {
		return hostMac;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocDigest(String docDigest) {
		this.docDigest = docDigest;
	}

	public String getDocDigest() {
		return docDigest;
	}

	/**
	 * Kept as text, so a result such as -2 travels as the string "-2" and is not checked against
	 * the listed codes.
	 */
	public void setSealResult(String sealResult) {
		this.sealResult = sealResult;
	}

	public String getSealResult() {
		return sealResult;
	}

	/**
	 * The HttpException declared here is the Apache one from the imports. The order of the pairs
	 * follows the order of the add calls below.
	 */
	@Override
	public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
		// A field that was never set is added with a null value rather than left out.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("opType", opType));
		param.add(new BasicNameValuePair("sealSN", sealSN));
		param.add(new BasicNameValuePair("hostIp", hostIp));
		param.add(new BasicNameValuePair("hostMac", hostMac));
		param.add(new BasicNameValuePair("hostName", hostName));
		param.add(new BasicNameValuePair("appName", appName));
		param.add(new BasicNameValuePair("appVersion", appVersion));
		param.add(new BasicNameValuePair("docName", docName));
		param.add(new BasicNameValuePair("docDigest", docDigest));
		param.add(new BasicNameValuePair("sealResult", sealResult));

		return param;
	}

}
