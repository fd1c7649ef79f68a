/*
 * Turns a server JSON array into a list of SealListInfo, copying each element's "sealSN",
 * "sealName" and "sealStatus" strings in array order.
 */
package com.quasadex.base.server.response;

import com.quasadex.base.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSealListResponse {
    private List<SealListInfo> sealList;

    public List<SealListInfo> getSealList() {
        return sealList;
    }

    public void setSealList(List<SealListInfo> sealList) {
        this.sealList = sealList;
    }

    /**
     * An empty array gives an empty list. If any element is not an object or lacks one of the
     * three keys, the whole parse fails with a ResponseDataException carrying the cause's message,
     * and entries already read are dropped.
     */
    public static GetSealListResponse parse(JSONArray ja) throws ResponseDataException {
        GetSealListResponse res=new GetSealListResponse();
        List<SealListInfo> list=new ArrayList<SealListInfo>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo=ja.getJSONObject(i);
                SealListInfo sealInfo=new SealListInfo();
                sealInfo.setSealSN(jo.getString("sealSN"));
                sealInfo.setSealName(jo.getString("sealName"));
                sealInfo.setSealStatus(jo.getString("sealStatus"));
                list.add(sealInfo);
            }
            res.setSealList(list);
            return res;
        } catch (Exception e){
            throw new ResponseDataException("解析服务器回应签章列表数据失败"+e.getMessage());
        }
    }
}
