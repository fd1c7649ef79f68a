package com.tellafen.pki;

/**
 * 解析器的标记接口
 */
public interface ParseBase {
}
