/*
 * Returns a named app setting from SPUtils, falling back to a per-key string resource when nothing
 * is stored; a null or unrecognised key returns an empty string.
 */
package com.wk.mobilesignaar.settings;

import android.content.Context;

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.utils.SPUtils;

public class Setting {
    public static String getSetting(Context context, String key) {
        // This check is needed because a switch on a null String throws NullPointerException.
        if (key == null) {
            return "";
        }
        switch (key) {
            case "fileType":
                return SPUtils.getString(key, context.getString(R.string.ms_fileType));
            case "allowRealName":
                return SPUtils.getString(key, context.getString(R.string.ms_allowRealName));
            case "d2pUrl":
                return SPUtils.getString(key, context.getString(R.string.ms_d2pUrl));
            case "projectid":
                return SPUtils.getString(key, context.getString(R.string.ms_projectid));
            case "showReg":
                return SPUtils.getString(key, context.getString(R.string.ms_showReg));
            case "showWX":
                return SPUtils.getString(key, context.getString(R.string.ms_showWX));
            case "seal":
                return SPUtils.getString(key, context.getString(R.string.ms_seal));
            case "template":
                return SPUtils.getString(key, context.getString(R.string.ms_template));
            case "appmark":
                return SPUtils.getString(key, context.getString(R.string.ms_appmark));
            case "writingRec":
                return SPUtils.getString(key, context.getString(R.string.ms_writingRec));
            // Unknown keys return "" without looking in SPUtils, so a value stored under any other
            // key cannot be reached here; for example, getSetting(context, "foo") gives "".
            default:
                return "";
        }
    }
}
