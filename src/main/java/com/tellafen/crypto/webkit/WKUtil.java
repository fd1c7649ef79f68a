/*
 * Holds a WKCertManager reference for page scripts and nothing else.
 */
package com.tellafen.crypto.webkit;

/**
 * 供网页脚本使用的工具对象
 */
public class WKUtil {
	private WKCertManager manager;

	public WKUtil(WKCertManager manager) {
		this.manager = manager;
	}
}
