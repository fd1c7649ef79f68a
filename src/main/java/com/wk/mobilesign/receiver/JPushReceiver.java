/*
 * Receives JPush broadcasts and branches on the intent action. Registration and custom-message
 * broadcasts are only logged. When a notification arrives or is opened and its extra JSON holds a
 * serviceNo, the receiver reads the signed-in user's stored credentials and profile through
 * SPUtils. It then starts ToScanActivity with those values and the serviceNo. A received
 * notification is cleared afterwards, an opened one is not, and with no stored userId only a login
 * toast is shown.
 */
package com.wk.mobilesign.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.activity.ToScanActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JPushReceiver extends BroadcastReceiver {
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Looked up on the first broadcast this instance handles and kept in the field, so later
        // calls on the same instance reuse it.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regid = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.e("wkJPush", "JPush用户注册成功,Registration_Id==" + regid);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {//这是自定义消息
            Log.e("wkJPush", "接收到推送下来的自定义消息==" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.e("wkJPush", "接收到推送下来的通知");
            // The id is read before the extras are parsed so the same notification can be cleared
            // once the scan screen has been started.
            int notifactionid = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.e("wkJPush", "接收到推送下来的通知的ID==" + notifactionid);
            if (bundle.containsKey(JPushInterface.EXTRA_EXTRA)) {
                String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
                Map<String, Object> map = new HashMap<String, Object>();
                // The empty HashMap only supplies its runtime class, so fastjson builds a fresh
                // HashMap from the extra JSON. The null check below covers text that parses to no
                // object.
                map = JSON.parseObject(extra, map.getClass());
                if (map != null && map.containsKey("serviceNo")) {
                    // Login is judged only by a non-empty stored userId. An empty value stops
                    // here, so neither the scan screen nor the notification clearing happens.
                    String userId = SPUtils.getString("userId", "");
                    if (TextUtils.isEmpty(userId)) {//为空，未登录
                        Toast.makeText(context, "请先登录账号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String passCode = SPUtils.getString("passCode", "");
                    String commonCert = SPUtils.getString("commonCert", "");
                    String idCardNumber = SPUtils.getString("idCardNumber", "");
                    // toString turns whatever JSON type the value has into text, so a numeric 123
                    // and a string "123" both arrive as "123".
                    String serviceNo = map.get("serviceNo").toString();
                    // The cast makes the call use the Serializable overload of putExtra, since Set
                    // itself is not a type putExtra accepts.
                    Set<String> authSealSNSet = SPUtils.getSet("authSealSN");
                    String userType = SPUtils.getString("isCompany", "");
                    String userName = "";
                    // isCompany "0" takes the name from idCardName and "1" from companyName. Any
                    // other or missing value leaves userName empty but still starts the activity.
                    if (userType.equals("0")) {
                        userName = SPUtils.getString("idCardName", "");
                    } else if (userType.equals("1")) {
                        userName = SPUtils.getString("companyName", "");
                    }
                    String userIdentity = SPUtils.getString("userIdentity", "");
                    // A receiver's Context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
                    // required for startActivity to launch from here.
                    context.startActivity(new Intent(context, ToScanActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("passCode", passCode)
                            .putExtra("commonCert", commonCert)
                            .putExtra("userId", userId)
                            .putExtra("serviceNo", serviceNo)
                            .putExtra("authSealSNSet", (Serializable) authSealSNSet)
                            .putExtra("userType", userType)
                            .putExtra("cardId", idCardNumber)
                            .putExtra("userName", userName)
                            .putExtra("userIdentity", userIdentity)
                    );
                    JPushInterface.clearNotificationById(context, notifactionid);//用完清除通知
                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.e("wkJPush", "用户点击打开了通知");
            // Repeats the parsing, login check and extras of the received branch exactly, but
            // leaves the notification in place. Any change to the extras must be made in both
            // branches.
            if (bundle.containsKey(JPushInterface.EXTRA_EXTRA)) {
                String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
                Map<String, Object> map = new HashMap<String, Object>();
                map = JSON.parseObject(extra, map.getClass());
                if (map != null && map.containsKey("serviceNo")) {
                    String userId = SPUtils.getString("userId", "");
                    if (TextUtils.isEmpty(userId)) {//为空，未登录
                        Toast.makeText(context, "请先登录账号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String passCode = SPUtils.getString("passCode", "");
                    String commonCert = SPUtils.getString("commonCert", "");
                    String serviceNo = map.get("serviceNo").toString();
                    String idCardNumber = SPUtils.getString("idCardNumber", "");
                    Set<String> authSealSNSet = SPUtils.getSet("authSealSN");
                    String userType = SPUtils.getString("isCompany", "");
                    String userName = "";
                    if (userType.equals("0")) {
                        userName = SPUtils.getString("idCardName", "");
                    } else if (userType.equals("1")) {
                        userName = SPUtils.getString("companyName", "");
                    }
                    String userIdentity = SPUtils.getString("userIdentity", "");
                    context.startActivity(new Intent(context, ToScanActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("passCode", passCode)
                            .putExtra("commonCert", commonCert)
                            .putExtra("userId", userId)
                            .putExtra("serviceNo", serviceNo)
                            .putExtra("authSealSNSet", (Serializable) authSealSNSet)
                            .putExtra("userType", userType)
                            .putExtra("cardId", idCardNumber)
                            .putExtra("userName", userName)
                            .putExtra("userIdentity", userIdentity)
                    );
                }
            }
        } else {
            // Reached by any action that none of the four comparisons above matched.
            Log.e("wkJPush", "Unhandled intent==" + intent.getAction());
        }
    }
}
