/*
 * Builds random strings by drawing each character independently from a fixed alphabet with
 * SecureRandom; the no-argument form uses a length of 16.
 */
package com.tellafen.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 随机字符串生成类
 * 
 */
public class RandomGen {
	/**
	 * 可选字符
	 */
	private final String strChar = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUWXYZ";

	public RandomGen() {
	}

	/**
	 * 生成指定长度的随机字符串
	 * 
	 * @param len
	 *            : 字符串长度
	 * @return: 随机字符串，长度不大于 0 时返回空串
	 */
	public String nextStr(final int len) {
		// A zero or negative length returns an empty string without creating a generator.
		if (len <= 0) {
			return "";
		}
		String strRandom = "";
		final Random tmp = new SecureRandom();
		for (int i = 0; i < len; i++) {
			// nextInt(bound) gives an index from 0 to one less than the alphabet length, so every
			// character in strChar is equally likely.
			final int j = tmp.nextInt(this.strChar.length());
			strRandom += this.strChar.charAt(j);
		}
		return strRandom;
	}

	/**
	 * 生成 16 位随机字符串
	 * 
	 * @return: 随机字符串
	 */
	public String nextStr() {
		return nextStr(16);
	}
}
