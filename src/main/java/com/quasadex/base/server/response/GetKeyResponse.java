/*
 * Decodes a server JSON reply into a key, a common name and an optional password, failing with a
 * ResponseDataException at the first required field that cannot be read. Every space in each value
 * becomes "+", so "ab cd" is stored as "ab+cd".
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

public class GetKeyResponse {
    private String certCN;
    private String key ;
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


    public void setPassword(String password){this.password=password;}
    public String getPassword(){return this.password;}

    public static GetKeyResponse parse(JSONObject jo) throws ResponseDataException{
        GetKeyResponse res=new GetKeyResponse();
        try {
            // The key is read first; if it is missing, the parse stops before certCN is read.
            res.setKey(jo.getString("key").replace(" ","+"));
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据cert失败");
        }
        try {

            res.setCertCN(jo.getString("certCN").replace(" ","+"));

            // A missing password is logged and replaced by an empty string, so only key and certCN
            // can fail the parse.
            String pwd="";
            try {
                pwd = jo.getString("password").replace(" ", "+");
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
