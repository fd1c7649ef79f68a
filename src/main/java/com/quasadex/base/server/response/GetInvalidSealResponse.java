/*
 * Reads a revocation result from a JSON object: parse takes the "code" and "message" strings. Any
 * failure, such as a missing key or a null object, becomes ResponseDataException with the cause's
 * message appended to the parse-failure text.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 注销印章的结果，code 为 "0" 表示成功
 */
public class GetInvalidSealResponse {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static GetInvalidSealResponse parse(JSONObject jo) throws ResponseDataException {
        GetInvalidSealResponse res = new GetInvalidSealResponse();
        try {
            res.code = jo.getString("code");
            res.message = jo.getString("message");
            return res;
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据失败" + e.getMessage());
        }
    }
}
