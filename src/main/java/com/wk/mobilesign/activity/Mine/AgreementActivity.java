/*
 * Shows the user agreement layout and gives it a back arrow; nothing is loaded, so initData stays
 * empty.
 */
package com.wk.mobilesign.activity.Mine;

import android.view.View;

import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;

/**
 * The user agreement page.
 */
public class AgreementActivity extends BaseActivity {

    @Override
    public int intiLayout() {
        return R.layout.activity_agreement;
    }

    @Override
    public void initView() {
        // The back arrow only finishes this screen, returning to whichever screen opened it.
        findViewById(R.id.iv_agreement_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {

    }
}
