/*
 * Posts a request with interface code 1003 and returns the server's JSON reply, or null when the
 * reply's MAC does not match. A base URL ending in "interfaces" switches both directions to plain
 * text. Otherwise the payload is URL-encoded and DES-encrypted, and the reply is decrypted. The
 * result and any error pass from the worker thread back to the caller through one-element arrays,
 * so no static field is shared between calls as it is in the other managers.
 */
package com.tellafen.identity.Interface;

import android.content.Context;

import com.tellafen.identity.R;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;

import org.json.JSONObject;

public class VerifyStateManager {
       private Context context;
       private static JSONObject datajson1;
    public VerifyStateManager(Context context){
        this.context=context;
    }
       public JSONObject getSecondVerifyResult(JSONObject json, String mackey, final String interface_appID ) throws Exception {
            final String interface_url_base=context.getResources().getString(R.string.interface_url_base);
               // The "interfaces" endpoint exchanges unencrypted data
               final String secretkey = "aGViY2E=";
               String data = "";
               if (interface_url_base.endsWith("interfaces")) {
                   data = json.toString();
               } else {
                   data = DES.encrypt(HttpUtil.json_urlencode(json), secretkey);
               }

               JSONObject dataJson = new JSONObject();
               dataJson.put("data", data);
               dataJson.put("appId", interface_appID);
               dataJson.put("interfaceCode", "1003");
               dataJson.put("codeType", "SHA256");

               // The MAC covers whichever data string was chosen above, plain or encrypted.
               String macValue = SHA256.getHmacMd5Str(mackey, data).toLowerCase();
               dataJson.put("macValue", macValue);


               final String reqjson = HttpUtil.json_urlencode(dataJson);
               final String finalMackey = mackey;
               // Final arrays let the anonymous Runnable hand values back. Each call gets its own
               // pair, so one call's result never leaks into another's.
               final JSONObject[] resultHolder = new JSONObject[1];
               final Exception[] errorHolder = new Exception[1];
               Thread thread = new Thread(new Runnable() {
                   @Override
                   public void run() {
                       try {

                           String result = HttpUtil.httpPost(interface_url_base, reqjson);
                           JSONObject returncontent = new JSONObject(result);
                           String returnmacValue = returncontent.getString("macValue");
                           String returnZy = SHA256.getHmacMd5Str(finalMackey, returncontent.getString("data")).toLowerCase();
                           if (returnZy.equals(returnmacValue)) {
                               String deCodeData = "";
                               if (interface_url_base.endsWith("interfaces")) {
                                   deCodeData = returncontent.getString("data");
                               } else {
                                   deCodeData = DES.decrypt(returncontent.getString("data"), "aGViY2E=");
                               }
                               // URL-decoding runs on both paths, so a plain-text reply must be
                               // URL-encoded too.
                               String temp = URLDecoder.decode(deCodeData, "utf-8");
                               resultHolder[0] = new JSONObject(temp);
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                           errorHolder[0] = e;
                       }
                   }
               });
               thread.start();
               // Because of join, the worker has finished writing both holders before they are
               // read here.
               thread.join();
               if (errorHolder[0] != null) {
                   throw errorHolder[0];
               }

           return resultHolder[0];
       }
}
