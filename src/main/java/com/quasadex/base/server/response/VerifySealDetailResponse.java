/*
 * Flattens a server JSON object whose values are themselves objects into a list of
 * VerifyDetailItem, one item per top-level key.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class VerifySealDetailResponse {
    private List<VerifyDetailItem> itmes;

    public List<VerifyDetailItem> getItmes() {
        return itmes;
    }

    public void setItmes(List<VerifyDetailItem> itmes) {
        this.itmes = itmes;
    }

    /**
     * Each key becomes the item name, and its nested "code" and "msg" strings are copied, so
     * {"a":{"code":"0","msg":"ok"}} gives one item (a, 0, ok). List order follows the order of
     * keys(). Any value that is not an object, or any missing field, fails the whole parse.
     */
    public static VerifySealDetailResponse parse(JSONObject jo) throws ResponseDataException {
        VerifySealDetailResponse r=new VerifySealDetailResponse();
        List<VerifyDetailItem> items= new ArrayList<>();
        try {
            Iterator<String> it=jo.keys();
            while (it.hasNext()){
                String key = it.next();
                VerifyDetailItem item=new VerifyDetailItem();
                item.setItem(key);
                JSONObject o=jo.getJSONObject(key);
                item.setCode(o.getString("code"));
                item.setMsg(o.getString("msg"));
                items.add(item);
            }
            r.setItmes(items);
            return r;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
