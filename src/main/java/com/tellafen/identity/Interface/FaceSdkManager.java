/*
 * Sends one face-comparison request to the configured interface base URL and returns the server's
 * decrypted JSON reply. getFaceSdkCompareResult takes the app ID and MAC key out of the caller's
 * JSON, DES-encrypts and signs what remains, then posts it on a worker thread and waits for it
 * with join. The worker puts its outcome in the static datajson1, which every instance shares, so
 * clearing it, running the worker and reading the result all happen under a lock on the class.
 */
package com.tellafen.identity.Interface;

import android.content.Context;

import com.tellafen.identity.R;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;

import org.json.JSONObject;

public class FaceSdkManager {
       private Context context;
       /**
        * Set by the worker thread and read by the caller after join; it stays null when the
        * reply's MAC does not match.
        */
       private static JSONObject datajson1;


    public FaceSdkManager(Context context){
        this.context=context;
    }

       public JSONObject getFaceSdkCompareResult(JSONObject json) throws Exception {
              String interface_appID=json.getString("interface_appID");
              final String interface_appMacKey=json.getString("interface_appMacKey");
              // Removing the credentials changes the caller's own object, and it keeps them out of
              // the encrypted payload.
              json.remove("interface_appID");
              json.remove("interface_appMacKey");
              final String secretkey="aGViY2E=";
              String data = DES.encrypt(HttpUtil.json_urlencode(json), secretkey);
              JSONObject dataJson = new JSONObject();
		    dataJson.put("data", data);
		    dataJson.put("appId", interface_appID);
		    dataJson.put("interfaceCode","0003");
		    dataJson.put("codeType","SHA256");


		    // The MAC is taken over the encrypted string, not the plain JSON, and the reply below
		    // is checked the same way.
		    String macValue = SHA256.getHmacMd5Str(interface_appMacKey, data).toLowerCase();
		    dataJson.put("macValue", macValue);

		    final String reqjson = HttpUtil.json_urlencode(dataJson);
		    final String interface_url_base=context.getResources().getString(R.string.interface_url_base);
		    final Exception[] error = new Exception[1];
		    Thread thread=new Thread(new Runnable()
		    {
			    @Override
			    public void run() {
                       try {
                            String result = HttpUtil.httpPost(interface_url_base,reqjson);
                            // A bare "1" or "2" from httpPost is not parsed: it becomes a local
                            // object whose success field holds the same code and whose message
                            // asks the user to retry or check the network. A null result throws
                            // here and is rethrown to the caller.
                            if(result.equals("1")){
                                   datajson1=new JSONObject();
                                   datajson1.put("success","1");
                                   datajson1.put("message", "接口对接失败，请重新认证");
                            }
                            else if(result.equals("2")){
                                   datajson1=new JSONObject();
                                   datajson1.put("success","2");
                                   datajson1.put("message", "与服务器连接失败，请检查网络是否连接");
                            }
                            else{
								JSONObject returncontent = new JSONObject(result);
								String returnmacValue = returncontent.getString("macValue");
								String returnZy=SHA256.getHmacMd5Str(interface_appMacKey,returncontent.getString("data")).toLowerCase();
								// On a mismatch nothing is assigned, so the caller gets back the
								// null set before the thread started.
								if(returnZy.equals(returnmacValue)){
									String deCodeData = DES.decrypt(returncontent.getString("data"), "aGViY2E=");
									String temp = URLDecoder.decode(deCodeData, "utf-8");
									datajson1=new JSONObject(temp);
								}
							}
                       } catch (Exception e) {
                           error[0] = e;
                       }
                   }
            });
            // Holding the class lock from the reset to the return stops another call from
            // replacing datajson1 between this worker's write and the read.
            synchronized (FaceSdkManager.class) {
                datajson1 = null;
                thread.start();
                thread.join();
                if (error[0] != null) throw error[0];
                return datajson1;
            }
       }
}
