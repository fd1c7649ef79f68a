/*
 * Copies every top-level entry of a server JSON object into a string-to-string map, which
 * getConfigMap returns.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GetSealConfigResponse {
    private Map<String,String> mSealConfig;

    private void setConfigMap(Map<String, String> mSealConfig) {
        this.mSealConfig = mSealConfig;
    }

    public Map<String, String> getConfigMap() {
        return mSealConfig;
    }

    /**
     * An empty object gives an empty map. Each value is cast to String, so a number, a nested
     * object or a JSON null raises a ClassCastException, which is rethrown as a
     * ResponseDataException with the cause's message. No partial map is kept, because setConfigMap
     * runs only after the loop ends.
     */
    public static GetSealConfigResponse parse(JSONObject jsonObject) throws ResponseDataException {
        GetSealConfigResponse res=new GetSealConfigResponse();
        Map<String, String> sealConfig = new HashMap<String, String>();
        try {
            Iterator<String> iter = jsonObject.keys();
            String key = null;
            String value = null;
            while(iter.hasNext()){
                key = (String)iter.next();
                value = (String)jsonObject.get(key);
                sealConfig.put(key, value);
            }
            res.setConfigMap(sealConfig);
            return res;
        } catch (Exception e){
            throw new ResponseDataException(e.getMessage());
        }
    }
}
