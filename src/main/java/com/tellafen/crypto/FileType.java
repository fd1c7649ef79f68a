/*
 * Two soft certificate file formats: BKS and PKCS12 keystores.
 */
package com.tellafen.crypto;

/**
 * 软证书文件类型
 */
public enum FileType {
	BKS, PKCS12
}
