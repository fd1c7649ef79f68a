/*
 * Registers a new electronic seal for a certificate and hands the resulting seal data back to an
 * ISealCreateListener. CreateSeal parses the request JSON into the instance fields. If no seal
 * image is given, it opens CreateSealActivity instead. Otherwise a chain of worker threads runs:
 * getRandom fetches a random string and a session cookie, then interLogin logs in with an
 * AES-encrypted ticket built from it, then addSeal posts the stored fields and converts the
 * returned seal into a JSON result. CreateSeal must run first because addSeal reads only the
 * fields it set, and each step passes its response cookie on to the next request.
 */
package com.pelverix.pdf.reader.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tellafen.crypto.Cert;
import com.quasadex.seseal.AesUtils;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.tx.seal.TXSealUtil;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.beans.SealRandomBean;
import com.pelverix.pdf.reader.http.HttpPostCookieUtil;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.ui.CreateSealActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过传入的证书获取对应的印章
 * */
public class GetSealByCert {
    /**
     * Used to read string resources such as the server base URL, and to start the seal-making
     * activity.
     */
    Activity context;
    String certB64="";//证书的Base64数据
    Cert cert;
    /**
     * Sent to the server as decimal text, e.g. 2 becomes "2".
     */
    int userType=0;//用户类型
    String sealName="";//印章名称
    String sealB64="";//电子印章数据
    String userName="";
    String sealOwner="";//印章所有者
    String verifyName="";
    String isVerify="";
    /**
     * The default of 1 is replaced by CreateSeal before any request reads it.
     */
    long sealStart=1;//开始时间
    long sealExprie=1;//结束时间
    /**
     * Width and height stay null unless CreateSeal finds sealWidth and sealHeight; addSeal sends
     * them only when both are non-null.
     */
    String width;//印章宽
    String height;//印章高


    public GetSealByCert(Activity mContext) {
        this.context=mContext;
    }


    /**
     * The JSON must hold userType, sealStart, sealExprie and sealB64, because their values are
     * unboxed or dereferenced directly, so a missing key throws rather than using a default.
     */
    public void CreateSeal(String data, ISealCreateListener listener){//印章的新办

        try {
            JSONObject json= JSON.parseObject(data);
            certB64=json.getString("certB64");
            sealB64=json.getString("sealB64");
            userType=json.getInteger("userType");
            sealName=json.getString("sealName");
            userName=json.getString("userName");
            sealOwner=json.getString("sealOwner");
            sealStart=(long)json.getLong("sealStart");
            sealExprie=(long)json.getLong("sealExprie");
            width=json.getString("sealWidth");
            height=json.getString("sealHeight");

            // On this path the listener is never called here; the original JSON is passed to the
            // activity under the "json" extra with request code 101.
            if(sealB64.equals("")){//未传入印章数据，跳转到印章制作页面

                Intent intent=new Intent(context, CreateSealActivity.class).putExtra("json", data);
                context.startActivityForResult(intent, 101);

            }else{
                try {
                    sealName=json.getString("sealName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returns at once; the rest of the work and every listener callback happen on
                // background threads.
                getRandom(listener);

            }


        } catch (JSONException e) {
            // Malformed JSON is only printed, and the listener is not told.
            e.printStackTrace();
        }

    }


    /**
     * Walks the header fields from index 1 until the first null key and keeps only the
     * "name=value" part before the first ';' of each Set-Cookie header. Each match overwrites the
     * last, so only the last cookie is returned, and "" if there is none. For example "SID=abc;
     * Path=/" gives "SID=abc".
     */
    private static String getCookies(HttpURLConnection urlConnection){
        String key = null;
        String Cookie = "";
        for (int i = 1; (key = urlConnection.getHeaderFieldKey(i)) != null; i++) {
            if (key.equalsIgnoreCase("set-cookie")) {
                Cookie = urlConnection.getHeaderField(i);
                int end = Cookie.indexOf(";");
                if (end >= 0) {
                    Cookie = Cookie.substring(0, end);//Cookie的名称和值
                }
            }
        }
        return Cookie;
    }

    /**
     * Step one of the chain, run on a new thread. Looper.prepare gives that thread a message
     * queue, and Looper.loop at the end keeps the thread serving it after the request is done.
     */
    private void getRandom(ISealCreateListener listener){

        new Thread(new Runnable(){
            @Override
            public void run() {
                URL url;
                String wkCookie;
                String stringUrl;
                Looper.prepare();
                HttpURLConnection urlConnection = null;
                try {
                    // Plain GET of getRandom.do under the base URL from resources.
                    stringUrl = context.getString(R.string.BaseSEALURL)+"getRandom.do";
                    url = new URL(stringUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {//服务器返回的请求码为200

                        // The cookie is taken from this response so that the login request can
                        // send it back in the same session.
                        wkCookie = getCookies(urlConnection);

                        // 字段串缓冲
                        StringBuffer buffer = new StringBuffer();
                        // 缓冲读取流
                        InputStream is = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                        }
                        Log.e("wkBuffer",buffer.toString());
                        reader.close();
                        urlConnection.disconnect();


                        // The ticket is the certG resource string, an underscore and the server's
                        // random string, e.g. "G" and "r1" give "G_r1". It is AES-encrypted before
                        // it is sent.
                        SealRandomBean mBean=JSON.parseObject(buffer.toString(),SealRandomBean.class);
                        String LoginTicket=context.getString(R.string.certG)+"_"+mBean.getRandomString();//证书G

                        String encryptedLoginTicket=AesUtils.encrypttoStr(LoginTicket,"YOUR_AES_KEY");

                        // Starts another thread; this one goes on to the finally block and then
                        // its Looper.
                        interLogin(encryptedLoginTicket,wkCookie,listener);




                    } else{//服务器返回的请求码不为200
                        // Any status other than 200 ends the chain with a failure message.
                        listener.onSealCreateFailed("连接服务器异常");

                    }

                } catch (Exception e) {
                    Log.e("wkGetRandomException",e.toString());
                    if (listener != null) listener.onSealCreateFailed("连接服务器异常");

                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }

                Looper.loop();

            }
        }).start();

    }


    /**
     * Step two: a GET to interLogin.do with the encrypted ticket appended as a query parameter,
     * sending the cookie from getRandom.
     */
    private void interLogin( String encryptedLoginTicket,String cookie,ISealCreateListener listener){

        new Thread(new Runnable(){
            @Override
            public void run() {
                URL url;
                String wkCookie;
                String stringUrl;
                Looper.prepare();
                HttpURLConnection urlConnection = null;
                try {
                    stringUrl = context.getString(R.string.BaseSEALURL)+"interLogin.do?encryptedLoginTicket="+encryptedLoginTicket;
                    url = new URL(stringUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Cookie",cookie);
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {//服务器返回的请求码为200

                        // The cookie set by the login response is the one addSeal sends; if this
                        // response sets none, addSeal gets "".
                        wkCookie = getCookies(urlConnection);

                        String ResultCodeHeader=urlConnection.getHeaderField("Result-Code");
                        Log.e("wkResultCode","=="+ResultCodeHeader);
                        // Result-Code "0" means the login succeeded. For any other value the body
                        // is read and logged, and the listener is told of the failure.
                        if(ResultCodeHeader.equals("0")){
                            //已经登录成功，添加印章
                            addSeal(wkCookie,listener);
                        }else{
                            // 字段串缓冲
                            StringBuffer buffer = new StringBuffer();
                            // 缓冲读取流
                            InputStream is = urlConnection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                            Log.e("wkBuffer",buffer.toString());
                            reader.close();
                            listener.onSealCreateFailed("登录签章服务器异常");

                        }

                        urlConnection.disconnect();

                    } else{//服务器返回的请求码不为200
                        listener.onSealCreateFailed("连接服务器异常");

                    }

                } catch (Exception e) {
                    // This also catches exceptions thrown inside addSeal, since addSeal runs
                    // inside this try. So a failure while parsing the seal can reach the listener
                    // as this login message.
                    listener.onSealCreateFailed("登录签章服务器异常");
                    Log.e("wkInterLoginException",e.toString());

                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }

                Looper.loop();

            }
        }).start();

    }

    /**
     * Step three, run synchronously on the interLogin worker thread. It builds a form map from the
     * fields CreateSeal stored and sends longs and ints as decimal strings, e.g. sealStart 1
     * becomes "1".
     */
    private void addSeal(String cookie,ISealCreateListener listener){
        Map<String, String> map = new HashMap<>();
        map.put("certB64",certB64);
        map.put("userName",userName);
        map.put("userType",userType+"");
        map.put("sealName",sealName);
        map.put("sealOwner",sealOwner);
        map.put("sealStart",sealStart+"");
        map.put("sealExprie",sealExprie+"");
        map.put("sealB64",sealB64);
        if(width!=null&&height!=null){
            map.put("sealWidth",width);
            map.put("sealHeight",height);
        }

        // The POST carries the login cookie; the reply is handled as raw text.
        String resp= HttpPostCookieUtil.getHttp().postRequset(context.getString(R.string.BaseSEALURL)+"addSeal.do", map,cookie);
        Log.e("wkresp",resp);

        // Success is judged only by the text "sealB64" appearing anywhere in the reply, before any
        // JSON parsing.
        if(resp.contains("sealB64")){
            JSONObject json=new JSONObject();
            try {
                TXSealUtil util=new TXSealUtil();
                // The seal returned by the server is parsed with TXSealUtil, and its fields are
                // copied into the result JSON below.
                SealInfo sealInfo=util.parseSeal(JSON.parseObject(resp).getString("sealB64"));

                // code "0" and msg mark success for the listener.
                json.put("code","0");
                json.put("msg","新办成功");
                json.put("version",sealInfo.getVersion());
                json.put("sealSerialNumber", sealInfo.getSealSerialNumber()+"");
                json.put("algorithmIdentifier", sealInfo.getAlgorithmIdentifier()+"");
                json.put("sealVersion", sealInfo.getSealVersion()+"");
                json.put("sealType", sealInfo.getSealType());
                json.put("sealIdentifier",sealInfo.getSealIdentifier());
                json.put("sealName", sealInfo.getSealName()+"");
                json.put("sealIssuer", sealInfo.getSealIssuer()+"");
                json.put("sealUser", sealInfo.getSealUser()+"");
                json.put("sealHolder", sealInfo.getSealHolder()+"");
                json.put("sealHolderPhone", sealInfo.getSealHolderPhone()+"");
                json.put("sealHolderId", sealInfo.getSealHolderId()+"");
                json.put("certBindingType", sealInfo.getCertBindingType());
                json.put("certBindingName", sealInfo.getCertBindingName()+"");
                json.put("certBindingValue", sealInfo.getCertBindingValue()+"");
                // Dates are sent as epoch milliseconds in string form.
                json.put("issuerTime", sealInfo.getIssuerTime().getTime()+"");
                json.put("width", sealInfo.getWidth());
                json.put("height", sealInfo.getHeight());

                json.put("pictureType", sealInfo.getPictureType()+"");
                // picture holds the seal image sent in the request, not a value read from
                // sealInfo.
                json.put("picture", sealB64+"");
                json.put("beginDate", sealInfo.getBeginDate().getTime()+"");
                json.put("endDate", sealInfo.getEndDate().getTime()+"");
                json.put("sealIssuerCertInfoDN", sealInfo.getSealIssuerCertInfoDN());
                json.put("sealIssuerCertInfoSN", sealInfo.getSealIssuerCertInfoSN()+"");
                json.put("sealIssuerCertInfoNotAfter", sealInfo.getSealIssuerCertInfoNotAfter().getTime()+"");
                json.put("cert", sealInfo.getCert()+"");
                json.put("sealMakerCert", sealInfo.getSealMakerCert()+"");

                json.put("tbSign", sealInfo.getTbSign());

                json.put("signedData", sealInfo.getSignedData());

                json.put("sealBase64", sealInfo.getSealBase64()+"");

                listener.onSealCreateSuccess(json.toString());


            } catch (JSONException e) {
                e.printStackTrace();
                listener.onSealCreateFailed("JSON数据解析失败");
            }


        }else{
            // Reply without "sealB64": the seal was not issued.
            listener.onSealCreateFailed("新办失败");

        }

    }

}
