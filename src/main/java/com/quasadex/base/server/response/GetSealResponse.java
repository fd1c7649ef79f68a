/*
 * Holds a seal's data and type from a server JSON reply, filled in by parse.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

public class GetSealResponse {
    private String sealInfo;
    private String type;

    public String getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(String sealInfo) {
        this.sealInfo = sealInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Both keys are required. Every space in "sealInfo" becomes "+" ("a b" gives "a+b"), while
     * "type" is kept as it is; any failure is rethrown with the cause's message.
     */
    public static GetSealResponse parse(JSONObject jo) throws ResponseDataException {
        GetSealResponse res=new GetSealResponse();
        try {
            res.setSealInfo(jo.getString("sealInfo").replace(" ","+"));
            res.setType(jo.getString("type"));
            return res;
        } catch (Exception e){
            throw new ResponseDataException(e.getMessage());
        }
    }
}
