/*
 * Gathers the signed-in user's stored values and opens ToScanActivity with them as Intent extras,
 * along with the caller's service number. The constants in PublicStaticFinalData serve both as the
 * stored keys read here and as several of the extra names.
 */
package com.wk.mobilesignaar.utils;

import android.content.Context;
import android.content.Intent;

import com.wk.mobilesignaar.activity.ToScanActivity;

import java.io.Serializable;
import java.util.Set;

public class AppUtils {

    public static void toScan(Context context, String serviceNo) {
        String passCode = SPUtils.getString(PublicStaticFinalData.passCode, "");
        String commonCert = SPUtils.getString(PublicStaticFinalData.commonCert, "");
        String userId = SPUtils.getString(PublicStaticFinalData.userId, "");
        String cardId = SPUtils.getString(PublicStaticFinalData.idCardNumber, "");
        Set<String> authSealSNSet = SPUtils.getSet(PublicStaticFinalData.authSealSN);
        String userType = SPUtils.getString(PublicStaticFinalData.isCompany, "");
        // userName stays empty unless the stored type is exactly "0" (the ID card name is used) or
        // "1" (the company name is used); any other value, including the "" default, sends an
        // empty name.
        String userName = "";
        if (userType.equals("0")) {
            userName = SPUtils.getString(PublicStaticFinalData.idCardName, "");
        } else if (userType.equals("1")) {
            userName = SPUtils.getString(PublicStaticFinalData.companyName, "");
        }
        String userIdentity = SPUtils.getString(PublicStaticFinalData.userIdentity, "");
        // The seal set is cast to Serializable for the extra, so the Set returned from storage
        // must be a serializable implementation or the cast fails at runtime.
        context.startActivity(new Intent(context, ToScanActivity.class)
                .putExtra(PublicStaticFinalData.passCode, passCode)
                .putExtra(PublicStaticFinalData.commonCert, commonCert)
                .putExtra(PublicStaticFinalData.userId, userId)
                .putExtra("serviceNo", serviceNo)
                .putExtra("authSealSNSet", (Serializable) authSealSNSet)
                .putExtra("userType", userType)
                .putExtra("cardId", cardId)
                .putExtra("userName", userName)
                .putExtra(PublicStaticFinalData.userIdentity, userIdentity)
        );
    }
}
