/*
 * Posts a request with interface code 0001 and returns the decrypted JSON reply, or null when the
 * reply's MAC does not verify. The caller's JSON is URL-encoded, DES-encrypted and signed with the
 * given MAC key. The post runs on a worker thread that the caller joins, and any exception from
 * the worker is rethrown after the join.
 */
package com.tellafen.identity.Interface;

import android.content.Context;

import com.tellafen.identity.R;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;

import org.json.JSONObject;

public class SecondVerifyManager {
       private Context context;
       /**
        * Static, so every instance shares it; it is set to null before each request.
        */
       private static JSONObject datajson1;
    public SecondVerifyManager(Context context){
        this.context=context;
    }
       public JSONObject getSecondVerifyResult(JSONObject json, String mackey, final String interface_appID) throws Exception {
          String secretkey="aGViY2E=";
          String data = "";
          data = DES.encrypt(HttpUtil.json_urlencode(json), secretkey);
          JSONObject dataJson = new JSONObject();
           dataJson.put("data", data);
           dataJson.put("appId", interface_appID);
           dataJson.put("interfaceCode","0001");
           dataJson.put("codeType","SHA256");
           // Lower-cased so that it is in the same form as the reply's macValue, which is compared
           // against a lower-cased digest below.
           String macValue = SHA256.getHmacMd5Str(mackey, data).toLowerCase();
           dataJson.put("macValue", macValue);
           final String reqjson = HttpUtil.json_urlencode(dataJson);
           final String interface_url_base=context.getResources().getString(R.string.interface_url_base);
           final String finalMackey = mackey;
           final Exception[] failure = new Exception[1];
           datajson1 = null;
           Thread thread=new Thread(new Runnable()
           {
             @Override
              public void run() {
                try {
                String result = HttpUtil.httpPost(interface_url_base,reqjson);
                JSONObject returncontent = new JSONObject(result);
                String returnmacValue = returncontent.getString("macValue");
                String returnZy=SHA256.getHmacMd5Str(finalMackey,returncontent.getString("data")).toLowerCase();
                // Only a matching MAC leads to decryption; otherwise datajson1 keeps the null it
                // got before the thread started.
                if(returnZy.equals(returnmacValue)){
                    String deCodeData = DES.decrypt(returncontent.getString("data"), "aGViY2E=");
                    String temp = URLDecoder.decode(deCodeData, "utf-8");
                    datajson1=new JSONObject(temp);
                }
                } catch (Exception e) {
                e.printStackTrace();
                failure[0] = e;
                }
              }
           });
            thread.start();
            thread.join();
            if (failure[0] != null) throw failure[0];
            return datajson1;
          }
}
