/*
 * Query string for changing the password of a key held on the server. All three values are fixed
 * in the constructor, with no setters, and are added in the order cert, oldPassword, newPassword.
 * They are sent exactly as received.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 修改服务器保管的密钥的口令：新旧口令均已加密
 */
public class ModifyPasswordRequest implements UrlParam {
	private String cert;
	private String oldPassword;
	private String newPassword;

	public ModifyPasswordRequest(String cert, String oldPassword, String newPassword) {
		this.cert = cert;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("cert", cert);
		param.addParam("oldPassword", oldPassword);
		param.addParam("newPassword", newPassword);
		return param.getParam();
	}
}
