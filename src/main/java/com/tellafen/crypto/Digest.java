package com.tellafen.crypto;

/**
 * 摘要（ObjectFactory.createDigest 的返回类型）
 */
public interface Digest {
}
