/*
 * Query string for revoking a seal: the serial, the holder's certificate and the signature over
 * the serial are added in that order. The caller produces the signature; getParam only copies the
 * three strings.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 注销印章：签名为证书持有者对印章序列号的签名
 */
public class InvalidSealRequest implements UrlParam {
	private String sealSN;
	private String cert;
	private String signature;

	public void setSealSN(String sealSN) {
		this.sealSN = sealSN;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("sealSN", sealSN);
		param.addParam("cert", cert);
		param.addParam("signature", signature);
		return param.getParam();
	}
}
