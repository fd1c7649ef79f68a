/*
 * Reads a JSON string from the msJson extra and opens the scan screen with an empty argument only
 * if that string parses as a JSON object.
 */
package com.wk.mobilesign.activity.ThirdParty;

import android.util.Log;

import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesignaar.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FromThirdPartyActivity extends BaseActivity {

    private String msJson = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_from_third_party;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        try {
            msJson = getIntent().getStringExtra("msJson");
            //校验msJson是否为合法的JSON
            new JSONObject(msJson == null ? "" : msJson);
            AppUtils.toScan(this, "");
        } catch (JSONException e) {
            Log.e("wkException", e.toString());
        }
    }
}
