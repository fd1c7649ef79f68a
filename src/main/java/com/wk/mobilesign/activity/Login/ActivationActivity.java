package com.wk.mobilesign.activity.Login;

import android.view.View;

import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;

/**
 * The key activation page (its entries are hidden: the app offers no activation).
 */
public class ActivationActivity extends BaseActivity {

    @Override
    public int intiLayout() {
        return R.layout.activity_activation;
    }

    @Override
    public void initView() {
        findViewById(R.id.iv_activation_back).setOnClickListener(new View.OnClickListener() {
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
