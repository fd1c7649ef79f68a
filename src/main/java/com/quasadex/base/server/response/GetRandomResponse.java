/*
 * Holds the random string from a server JSON reply, filled in by parse.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

public class GetRandomResponse {
    private String randomString;

    public String getRandomString() {
        return randomString;
    }

    public void setRandomString(String randomString) {
        this.randomString = randomString;
    }

    /**
     * Reads the "randomString" value; a missing key or any other failure becomes a
     * ResponseDataException whose text ends with the cause's message.
     */
    public static GetRandomResponse parse(JSONObject jo) throws ResponseDataException {
        GetRandomResponse res=new GetRandomResponse();
        try {
            res.setRandomString(jo.getString("randomString"));
            return res;
        } catch (Exception e){
            throw new ResponseDataException("解析服务器响应数据随机值失败"+e.getMessage());
        }
    }
}
