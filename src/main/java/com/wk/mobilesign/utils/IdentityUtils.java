/*
 * Starts the identity-verification screens of the identity SDK and routes users according to the
 * result of a second-verify status query. Person and company each have a start method and a check
 * method. Each check method sends the secondVerifyCode, signed with the app ID and MAC key from
 * string resources, then reads returnCode and opens the next screen or shows a toast. A pending
 * company payment goes through identityCompanyMoney. Any exception in a check, including a missing
 * JSON key, ends in a log entry and a generic failure toast.
 */
package com.wk.mobilesign.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tellafen.identity.Interface.SecondVerifyCorpManager;
import com.tellafen.identity.Interface.SecondVerifyManager;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.corp.context.CorpAuthActivity;
import com.tellafen.identity.corp.context.MoneyActivity;
import com.tellafen.identity.model.CorpInfoModel;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.IDReceive.IdentityReceiveActivity;
import com.wk.mobilesign.activity.IDReceive.NewCertActivity;

import org.json.JSONObject;

public class IdentityUtils {
    /*个人认证*/
    public static void identityPerson(Context mContext) {
        Intent identityPerson = new Intent(mContext, TxSDKActivity.class);
        identityPerson.putExtra("type", "1");
        // These two resource strings are the same pair that both check methods pass to the SDK
        // managers.
        identityPerson.putExtra("interface_appID", mContext.getString(R.string.interface_appID));
        identityPerson.putExtra("interface_appMacKey", mContext.getString(R.string.interface_appMacKey));
        mContext.startActivity(identityPerson);
    }

    /*检查认证进度*/
    public static void checkSecondVerify(Context mContext, String secondVerifyCode) {//个人认证
        Log.e("wk", "个人账号——检查人工审核进度");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("secondVerifyCode", secondVerifyCode);

            SecondVerifyManager secondVerifyManager = new SecondVerifyManager(mContext);
            // The SDK call takes the MAC key before the app ID, which is the reverse of the extras
            // order above, so the argument order must be kept.
            JSONObject jsonObject2 = secondVerifyManager.getSecondVerifyResult(jsonObject,
                    mContext.getString(R.string.interface_appMacKey),
                    mContext.getString(R.string.interface_appID));
            Log.e("wk", "jsonObject2==" + jsonObject2.toString());

            // getString throws JSONException when returnCode is absent, which lands in the catch
            // and shows the generic failure toast.
            if (jsonObject2.getString("returnCode").equals("0000")) {//审核通过
                // Both fields must be non-empty. For example
                // {"returnCode":"0000","fullName":"","cardNumber":"X"} starts nothing and shows no
                // toast.
                if (!TextUtils.isEmpty(jsonObject2.getString("fullName")) &&
                        !TextUtils.isEmpty(jsonObject2.getString("cardNumber"))) {
                    Intent newCert = new Intent(mContext, NewCertActivity.class);
                    newCert.putExtra("fromType", 1);
                    newCert.putExtra("fullName", jsonObject2.getString("fullName"));
                    newCert.putExtra("cardNumber", jsonObject2.getString("cardNumber"));
                    mContext.startActivity(newCert);
                }
            } else if (jsonObject2.getString("returnCode").equals("0002")) {//待人工审核
                //跳转到待申请证书界面
                Intent newCert = new Intent(mContext, NewCertActivity.class);
                // Unlike fromType 1, this start carries no name or card number, so NewCertActivity
                // gets only the fromType.
                newCert.putExtra("fromType", 2);
                mContext.startActivity(newCert);
            } else {
                // Codes not handled above show the server's returnMessage. If that key is missing,
                // the catch shows the generic toast instead.
                Toast.makeText(mContext, jsonObject2.getString("returnMessage"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            Toast.makeText(mContext, "人工审核进度获取失败", Toast.LENGTH_SHORT).show();
        }
    }

    /*单位认证*/
    public static void identityCompany(Context mContext) {
        mContext.startActivity(new Intent(mContext, CorpAuthActivity.class));
    }

    /*检查人工审核进度*/
    public static void checkSecondVerify2(Context mContext, String secondVerifyCode) {//单位认证
        Log.e("wk", "单位账号——检查人工审核进度");
        try {
            JSONObject jsonObject = new JSONObject();
            // The company query adds this verifyModel field, which the person query does not send.
            jsonObject.put("verifyModel", "50001");
            jsonObject.put("secondVerifyCode", secondVerifyCode);

            SecondVerifyCorpManager scpm = new SecondVerifyCorpManager(mContext);
            JSONObject jsonObject2 = scpm.getSecondVerifyCorpResult(jsonObject,
                    mContext.getString(R.string.interface_appMacKey),
                    mContext.getString(R.string.interface_appID));
            Log.e("wk", "jsonObject2==" + jsonObject2.toString());

            // A code of "1001" goes straight to the payment screen, passing along the same
            // secondVerifyCode.
            if (jsonObject2.getString("returnCode").equals("1001")) {//待支付
                identityCompanyMoney(mContext, secondVerifyCode);
            } else if (jsonObject2.getString("returnCode").equals("1002")) {//待申请证书
                //跳转到待申请证书界面
                Intent identityReceive = new Intent(mContext, IdentityReceiveActivity.class);
                identityReceive.putExtra("fromType", 1);
                mContext.startActivity(identityReceive);
            } else if (jsonObject2.getString("returnCode").equals("1003")) {//待人工审核
                Toast.makeText(mContext, "单位法人认证待人工审核", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, jsonObject2.getString("returnMessage"), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.e("wkException", e.toString());
            Toast.makeText(mContext, "人工审核进度获取失败", Toast.LENGTH_SHORT).show();
        }
    }


    public static void identityCompanyMoney(Context mContext, String secondVerifyCode) {
        CorpInfoModel corpInfoModel = new CorpInfoModel();
        // The code reaches MoneyActivity only inside this model, stored under the "ITT_MODEL"
        // extra key.
        corpInfoModel.setSecondVerifyCode(secondVerifyCode);
        mContext.startActivity(new Intent(mContext, MoneyActivity.class).putExtra("ITT_MODEL", corpInfoModel));
    }
}
