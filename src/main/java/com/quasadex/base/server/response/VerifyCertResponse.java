/*
 * Parses a certificate verification result from the JSON keys "code" and "msg"; the key here is
 * "msg", not "message" as in the revocation reply. Both keys are required, and any failure becomes
 * ResponseDataException.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 验证证书的结果，code 为 "0" 表示通过
 */
public class VerifyCertResponse {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public static VerifyCertResponse parse(JSONObject jo) throws ResponseDataException {
        VerifyCertResponse res = new VerifyCertResponse();
        try {
            res.code = jo.getString("code");
            res.msg = jo.getString("msg");
            return res;
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据失败" + e.getMessage());
        }
    }
}
