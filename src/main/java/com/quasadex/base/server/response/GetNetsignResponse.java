/*
 * Holds the result code from a server JSON reply, filled in by parse.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

public class GetNetsignResponse {
    private String netSignResult;

    public String getNetSignResult() {
        return netSignResult;
    }

    public void setNetSignResult(String netSignResult) {
        this.netSignResult = netSignResult;
    }


    /**
     * Reads the string under "Result-Code"; a missing key or any other failure becomes a
     * ResponseDataException whose text ends with the cause's message.
     */
    public static GetNetsignResponse parse(JSONObject jo) throws ResponseDataException {
        GetNetsignResponse res=new GetNetsignResponse();
        try {
            res.setNetSignResult(jo.getString("Result-Code"));
            return res;
        } catch (Exception e){
            throw new ResponseDataException("解析服务器响应数据随机值失败"+e.getMessage());
        }
    }
}
