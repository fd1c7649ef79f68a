/*
 * Form body for certificate login, posted through HttpHandler.doPost. The certificate set by
 * setSignCert is sent under the name "cert", followed by "signature". Each getForm call builds a
 * new list, and although HttpException and UnsupportedEncodingException are declared, neither is
 * thrown here.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 以证书登录：对服务器会话中的随机数的签名
 */
public class LoginRequest implements UrlEncodedForm {
	private String signCert;
	private String signature;

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("cert", signCert));
		param.add(new BasicNameValuePair("signature", signature));
		return param;
	}
}
