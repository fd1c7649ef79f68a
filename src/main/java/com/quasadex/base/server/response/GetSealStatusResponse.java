/*
 * Parses the seal status from the "status" key of a JSON object. A number there comes back as its
 * text, for example 2 as "2". A missing key or a null object raises ResponseDataException.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 印章状态：1 正常，2 停用，3 注销，4 未生效
 */
public class GetSealStatusResponse {
    private String status;

    public String getStatus() {
        return status;
    }

    public static GetSealStatusResponse parse(JSONObject jo) throws ResponseDataException {
        GetSealStatusResponse res = new GetSealStatusResponse();
        try {
            res.status = jo.getString("status");
            return res;
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据失败" + e.getMessage());
        }
    }
}
