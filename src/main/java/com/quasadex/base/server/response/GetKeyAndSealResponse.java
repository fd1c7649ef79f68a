/*
 * Decodes a server JSON reply into a key, a seal, a common name and an optional password. parse
 * reads cert, then seal, then certCN, and stops at the first required field that fails, throwing a
 * ResponseDataException whose message names that field. Every "%2B" in each value is turned into
 * "+".
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

public class GetKeyAndSealResponse {
    private String certCN;
    private String key ;
    private String seal;
    private String password;

    public String getCertCN() {
        return certCN;
    }

    public void setCertCN(String certCN) {
        this.certCN = certCN;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSeal() {
        return seal;
    }

    public void setSeal(String seal) {
        this.seal = seal;
    }

    public void setPassword(String password){this.password=password;}
    public String getPassword(){return this.password;}

    public static GetKeyAndSealResponse parse(JSONObject jo) throws ResponseDataException{
        GetKeyAndSealResponse res=new GetKeyAndSealResponse();
        try {
            // The JSON key is "cert", but the value is stored in the key field, so "a%2Bb" is kept
            // as "a+b".
            res.setKey(jo.getString("cert").replace("%2B","+"));
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据cert失败");
        }
        try {
            res.setSeal(jo.getString("seal").replace("%2B","+"));
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据seal失败");
        }
        try {


            res.setCertCN(jo.getString("certCN").replace("%2B","+"));

            // The password is optional: if it is missing, the error is logged and an empty string
            // is stored, so the parse does not fail.
            String pwd="";
            try {
                pwd = jo.getString("password").replace("%2B", "+");
            } catch (Exception e) {
                e.printStackTrace();
                pwd="";
            }
            res.setPassword(pwd);
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据certCN失败");
        }
        return res;
    }

}
