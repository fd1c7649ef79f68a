/*
 * Maps a dotted digest-algorithm identifier to its name through DigestAlgorithmUtil.
 */
package com.quasadex.tsp;

import com.quasadex.seseal.DigestAlgorithmUtil;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * 时间戳工具类
 */
public class TSPUtil {
	/** 摘要算法对象标识（点分形式）对应的算法名称 */
	public static String getDigestAlgName(String oid) {
		return DigestAlgorithmUtil.getAlgorithmName(new ASN1ObjectIdentifier(oid));
	}
}
