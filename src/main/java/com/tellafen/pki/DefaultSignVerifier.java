/*
 * Verifies an RSA signature over original data with the public key of a certificate, choosing the
 * digest from an integer code: 0 MD2, 1 MD5, 2 SHA1. Callers set the code, the signature, and
 * either a byte array or a stream of original data through a constructor or setters before calling
 * verify. Every failure, including an unsupported code, surfaces as SignVerifyException.
 */
package com.tellafen.pki;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * 默认的数字签名验证器<br>
 * 这个类实现了一个数字签名验证器。你应该设置签名验证算法，签名原文以及签名值。<br>
 * 算法：0为MD2，1为MD5，2为SHA1。
 */

public class DefaultSignVerifier implements SignVerifier {
    int alg;
    /**
     * Read only when orig is null; verify reads it to the end and closes it, so it serves a single
     * call.
     */
    InputStream origStream;
    byte[] signature;
    byte[] orig;

    /**
     * 构造一个签名验证器<p>
     * 默认使用SHA1算法。
     * 
     */
    public DefaultSignVerifier() {
        this.alg = 2;
    }

    /**
     * @param alg 验证签名使用的算法。
     * @param orig 签名原文
     * @param signature 签名值
     */
    public DefaultSignVerifier(int alg, byte[] orig, byte[] signature) {
        this.alg = alg;
        this.orig = orig;
        this.signature = signature;
    }

    public DefaultSignVerifier(int alg, InputStream origStream, byte[] signature) {
        this.alg = alg;
        this.origStream = origStream;
        this.signature = signature;
    }
    
    /**
     * 设置验证签名使用的算法
     * @param alg 0为MD2，1为MD5，2为SHA1。
     */
    public void SetAlg(int alg) {
        this.alg = alg;
    }

    /**
     * @return 当前验证签名使用的算法。
     */
    public int GetAlg() {
        return this.alg;
    }

    /**
     * 设置签名原文。
     * @param orig 要设置的签名原文。
     */
    public void SetOrig(byte[] orig) {
        this.orig = orig;
    }

    /**
     * @return 获取当前的签名原文。
     */
    public byte[] GetOrig() {
        return this.orig;
    }

    /**
     * 设置签名值。
     * @param signature 要设置的签名值。
     */
    public void SetSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * @return 当前的签名值。
     */
    public byte[] GetSignature() {
        return this.signature;
    }

    public InputStream getOrigStream() {
        return this.origStream;
    }

    public void setOrigStream(InputStream origStream) {
        this.origStream = origStream;
    }

    @Override
    public void verify(Cert c) throws VerifyException, CertException {
        // The certificate supplies only the public key that the signature is checked against.
        CertParse cp = new CertParse(c);
        String actalg = null;
        try {
            if (this.alg == 0) {
                actalg = "MD2WithRSA";
            } else if (this.alg == 1) {
                actalg = "MD5WithRSA";
            } else if (this.alg == 2) {
                actalg = "SHA1WithRSA";
            } else {
                // Codes other than 0, 1 and 2 end here; the catch below turns this into
                // SignVerifyException with the same message.
                throw new NoSuchAlgorithmException("算法不支持");
            }

            Signature p7signature = Signature.getInstance(actalg);
            p7signature.initVerify(cp.getPublicKey());
            
            // orig takes precedence over origStream, so at least one of them must be set.
            if (orig != null) {
                p7signature.update(orig);
            } else {
                // Feeds the stream in 4096-byte chunks; the loop ends once read returns 0 or less.
                byte[] buffer = new byte[4096];
                int count = 0;
                try {
                    while ((count = origStream.read(buffer)) > 0)
                        p7signature.update(buffer, 0, count);
                } catch (IOException e) {
                    throw new SignVerifyException("获取原文失败");
                } finally {
                    // A failure to close is swallowed, so it never replaces the read or verify
                    // outcome.
                    try {
                        origStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // A mismatch throws; success returns normally with no value.
            if (!p7signature.verify(signature))
                throw new SignVerifyException("验证签名失败");
        } catch (NoSuchAlgorithmException e) {
            throw new SignVerifyException(e.getMessage());
        } catch (InvalidKeyException e) {
            throw new SignVerifyException(e.getMessage());
        } catch (SignatureException e) {
            throw new SignVerifyException(e.getMessage());
        }
    }
}
