package com.quasadex.seseal.verify.signature;

/**
 * 电子签章验证项
 */
public interface ISignatureVerifyItem {
}
