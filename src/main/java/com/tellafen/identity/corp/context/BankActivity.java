/*
 * Shows the bank step screen and, on the next button or the back key, starts the activity matched
 * by the sdk_end_corp action string. It passes on the CorpInfoModel it received under the
 * ITT_MODEL extra.
 */
package com.tellafen.identity.corp.context;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.tellafen.identity.R;
import com.tellafen.identity.model.CorpInfoModel;

public class BankActivity extends BaseActivity {

    private CorpInfoModel corpInfoModel;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_bank;
    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {
        // Always returns true, so the screen opens even when the extra is absent, and next() then
        // forwards a null model.
        corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.identity_bank_next_tv).setOnClickListener(this);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void onClicked(View v) {
        if (v.getId() == R.id.identity_bank_next_tv) {
            next();
            // Finishing right after starting the next screen removes this step from the back
            // stack.
            finish();
        }
    }

    @Override
    protected void handleMessage(BaseActivity weakRefActivity, Message msg) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        next();
    }

    private void next() {
        // The action comes from a string resource, so the target screen is found through intent
        // filters.
        Intent intent = new Intent(getString(R.string.sdk_end_corp));
        intent.putExtra("ITT_MODEL", corpInfoModel);
        startActivity(intent);
    }
}
