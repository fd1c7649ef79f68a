/*
 * Holds the random string, Base64 certificate and Base64 signature that
 * ServerManager.getInstallCode fills in and posts, and turns them into URL-encoded form fields.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 通过证书获得安装代码
 *
 */
public class GetInstallByCertRequest implements UrlEncodedForm {
	
	/**
	 * 随机数
	 */
	private String random;
	
	/**
	 * 签名证书
	 */
	private String signCert;

	/**
	 * 签名值
	 */
	private String signature;
	
	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}
	
	public String getSignCert() {
		return signCert;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}
	
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}


	/**
	 * The field order is fixed. signCert is sent under the name "cert", not "signCert". The
	 * HttpException declared here is the Apache one from the imports, not this package's class. An
	 * unset field is added with a null value.
	 */
	@Override
	public List<NameValuePair> getForm() throws HttpException,
			UnsupportedEncodingException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("random", random));
		param.add(new BasicNameValuePair("cert", signCert));
		param.add(new BasicNameValuePair("signature", signature));
		return param;
	}

}
