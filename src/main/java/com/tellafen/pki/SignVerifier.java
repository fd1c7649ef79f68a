package com.tellafen.pki;

/**
 * 数字签名验证器
 */
public interface SignVerifier extends Verifier {
}
