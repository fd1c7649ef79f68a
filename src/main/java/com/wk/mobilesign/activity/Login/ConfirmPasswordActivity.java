/*
 * Last step of password recovery. initData reads phone, mail and verification code from the
 * intent, and the next button checks the two typed passwords before sending them with the app id
 * through SendRequest.findBackPwd. The progress dialog built in initView is shown before the
 * request and hidden in both callbacks. A reply with status 0 opens FindPasswordSuccessActivity
 * and closes this screen. Any other status only shows the server message.
 */
package com.wk.mobilesign.activity.Login;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesignaar.bean.MainBean;

public class ConfirmPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText etPassword1, etPassword2;
    private TextView tvNext;
    /**
     * Set from the intent in initData; getStringExtra returns null for a missing extra, and that
     * null replaces the empty-string default.
     */
    private String phone = "", mail = "", verifyCode = "";
    private String password1 = "", password2 = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_confirm_password;
    }

    @Override
    public void initView() {
        etPassword1 = (EditText) findViewById(R.id.et_confirm_password_1);
        etPassword2 = (EditText) findViewById(R.id.et_confirm_password_2);
        tvNext = (TextView) findViewById(R.id.tv_confirm_password_next);

        tvNext.setOnClickListener(this);

        // The dialog is only created here; showMyDialog in onClick displays it, and both request
        // callbacks hide it.
        createMyDialog("请稍候···");
    }

    @Override
    public void initData() {
        phone = getIntent().getStringExtra("phone");
        mail = getIntent().getStringExtra("mail");
        verifyCode = getIntent().getStringExtra("verifyCode");
    }

    @Override
    public void onClick(View v) {
        // Both fields are read and trimmed on every click, so spaces at either end count toward
        // neither the length nor the match.
        password1 = etPassword1.getText().toString().trim();
        password2 = etPassword2.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_confirm_password_next:
                if (TextUtils.isEmpty(password1)) {
                    Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The length is measured after trimming, so "  12345 " becomes 5 characters and is
                // rejected.
                if (password1.length() < 6) {
                    Toast.makeText(this, "密码位数不能小于6位", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password2)) {
                    Toast.makeText(this, "请输入重复密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only password1 gets the length check; once password2 equals it, password2 has
                // the same length.
                if (!password1.equals(password2)) {
                    Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
                    return;
                }
                showMyDialog();
                String appid = getString(R.string.ms_appid);
                SendRequest.findBackPwd(phone, verifyCode, password1, mail, appid, new MOkCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        // The dialog is hidden first, so every outcome dismisses it, including the
                        // HTML-page branch.
                        hideMyDialog();
                        Log.e("wkSuccess", s);
                        // A body containing an HTML tag is taken as an error page and is never
                        // handed to the JSON parser.
                        if (s.contains("<html>")) {
                            Toast.makeText(ConfirmPasswordActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MainBean mBean = JSON.parseObject(s, MainBean.class);
                        // The server message is shown for every parsed reply, success included;
                        // appending "" turns a null message into the text "null".
                        Toast.makeText(ConfirmPasswordActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                        // Status 0 means success; finish removes this screen, so going back from
                        // the success screen skips it.
                        if (mBean.getStatus() == 0) {
                            startActivity(new Intent(ConfirmPasswordActivity.this, FindPasswordSuccessActivity.class));
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        hideMyDialog();
                        Log.e("wkFailure", e.toString());
                        Toast.makeText(ConfirmPasswordActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }
}
