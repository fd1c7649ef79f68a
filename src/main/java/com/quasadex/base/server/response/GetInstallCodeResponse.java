/*
 * Holds the install code from a server JSON reply, filled in by parse.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

public class GetInstallCodeResponse {
    private String installCode;

    public String getInstallCode() {
        return installCode;
    }

    public void setInstallCode(String installCode) {
        this.installCode = installCode;
    }
    /**
     * Reads the "installCode" string; a missing key or any other failure becomes a
     * ResponseDataException whose text ends with the cause's message.
     */
    public static GetInstallCodeResponse parse(JSONObject jo) throws ResponseDataException {
        GetInstallCodeResponse res=new GetInstallCodeResponse();
        try {
            res.setInstallCode(jo.getString("installCode"));
            return res;
        } catch (Exception e){
            throw new ResponseDataException("解析服务器响应数据安装值失败"+e.getMessage());
        }
    }
}
