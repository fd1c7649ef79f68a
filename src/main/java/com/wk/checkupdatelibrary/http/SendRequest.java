/*
 * Forwards the update-check GET and its callback to OkHttpUtils.MyGet.
 */
package com.wk.checkupdatelibrary.http;

public class SendRequest {

    public static void getUpdateData(String url, MOkCallBack myCallBack) {
        OkHttpUtils.MyGet(url, myCallBack);
    }
}
