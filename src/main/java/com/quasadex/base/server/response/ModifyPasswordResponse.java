/*
 * Decodes the server's JSON reply to a password change into a key, a common name and an optional
 * password. Every space in each value is turned into "+", so "ab cd" becomes "ab+cd".
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import org.json.JSONObject;

public class ModifyPasswordResponse {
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
    public static ModifyPasswordResponse parse(JSONObject jo) throws ResponseDataException{
        ModifyPasswordResponse res=new ModifyPasswordResponse();
        try {
            // The key is read first; if it is missing, the parse stops and certCN is never read.
            res.setKey(jo.getString("key").replace(" ","+"));
        } catch (Exception e) {
            throw new ResponseDataException("解析服务器响应数据cert失败");
        }
        try {


            res.setCertCN(jo.getString("certCN").replace(" ","+"));

            // The password may be absent: the error is logged and an empty string is stored, so
            // the parse still succeeds.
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
