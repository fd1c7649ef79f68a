package com.wk.mobilesign.activity.Login;

import android.view.View;

import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;

/**
 * The end of password recovery: the new password is set; "log in" goes back to the login screen
 * the recovery started from (the recovery screens before this one have finished).
 */
public class FindPasswordSuccessActivity extends BaseActivity {

    @Override
    public int intiLayout() {
        return R.layout.activity_find_password_success;
    }

    @Override
    public void initView() {
        findViewById(R.id.tv_find_password_success_login).setOnClickListener(new View.OnClickListener() {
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
