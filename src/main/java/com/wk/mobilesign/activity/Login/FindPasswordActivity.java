/*
 * First step of password recovery by phone. The get-code button checks the phone number, asks for
 * a code through SendRequest.CODES with the device id and starts a 60-second countdown on that
 * button. The next button checks phone and code, shows the progress dialog and calls checkCode. On
 * status 0, checkCode forwards phone, mail and code to ConfirmPasswordActivity as extras and
 * finishes. The link to the mail-based FindPasswordCompanyActivity has a listener but is hidden in
 * initView.
 */
package com.wk.mobilesign.activity.Login;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.CountDownTimerUtils;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.MainBean;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener{
    private ImageView ivBack;
    private EditText etPhone, etCode;
    private TextView tvCode, tvNext, tvToCompany;
    /**
     * mail is never assigned in this class, so verifyCode and the next screen get an empty string
     * for it; phone and code are refreshed on every click.
     */
    private String phone = "", mail = "", code = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_find_password;
    }

    @Override
    public void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_find_password_back);
        etPhone = (EditText) findViewById(R.id.et_find_password_phone);
        etCode = (EditText) findViewById(R.id.et_find_password_code);
        tvCode = (TextView) findViewById(R.id.tv_find_password_get_code);
        tvNext = (TextView) findViewById(R.id.tv_find_password_next);
        tvToCompany = (TextView) findViewById(R.id.tv_find_password_to_company);

        ivBack.setOnClickListener(this);
        tvCode.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvToCompany.setOnClickListener(this);

        // The link keeps its listener but is hidden, so its onClick branch runs only if the view
        // is made visible again.
        tvToCompany.setVisibility(View.GONE);

        createMyDialog("请稍候···");
    }


    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, including the back button, so each branch sees the
        // current text.
        phone = etPhone.getText().toString().trim();
        code = etCode.getText().toString().trim();
        switch (v.getId()) {
            case R.id.iv_find_password_back:
                finish();
                break;
            case R.id.tv_find_password_get_code:
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The empty check comes first, so a blank field and a malformed number get
                // different messages.
                if (!WKUtils.isPhone(phone)) {
                    Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }

                getCode();
                // The countdown starts as soon as the request is issued, whatever its outcome;
                // 60000 ms total with 1000 ms ticks gives 60 ticks.
                new CountDownTimerUtils(tvCode, 60000, 1000).start();
                break;
            case R.id.tv_find_password_next:
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!WKUtils.isPhone(phone)) {
                    Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is shown here and hidden by checkCode's callbacks; getCode never
                // touches it.
                showMyDialog();
                checkCode();
                break;
            case R.id.tv_find_password_to_company:
                // finish removes this screen, so going back from the mail screen does not return
                // here.
                startActivity(new Intent(this, FindPasswordCompanyActivity.class));
                finish();
                break;
        }
    }


    /**
     * 获取验证码
     */
    private void getCode() {
        // Looks up the "deviceId" value through SPUtils, defaulting to an empty string when none
        // is stored.
        String deviceId = SPUtils.getString("deviceId", "");
        SendRequest.CODES(phone, deviceId, new MOkCallBack() {
            @Override
            public void onSuccess(String s) {
                Log.e("wkSuccess", s);
                // An HTML body is taken as an error page and skips JSON parsing; no dialog is open
                // on this path, so nothing needs hiding.
                if (s.contains("<html>")) {
                    Toast.makeText(FindPasswordActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(s, MainBean.class);
                // Status 0 shows a fixed success toast; any other status shows the server's
                // message.
                if (mBean.getStatus() == 0) {
                    Toast.makeText(FindPasswordActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FindPasswordActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(FindPasswordActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 验证验证码
     */
    private void checkCode() {
        // Sends the phone and code captured at the last click, plus the empty mail default.
        SendRequest.verifyCode(phone, code, mail, new MOkCallBack() {
            @Override
            public void onSuccess(String s) {
                // Hidden before any check, so every reply, including an HTML page, dismisses the
                // dialog.
                hideMyDialog();
                Log.e("wkSuccess", s);
                if (s.contains("<html>")) {
                    Toast.makeText(FindPasswordActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(s, MainBean.class);
                if (mBean.getStatus() == 0) {
                    // The verified code is passed on because ConfirmPasswordActivity sends it
                    // again with the new password.
                    startActivity(new Intent(FindPasswordActivity.this, ConfirmPasswordActivity.class)
                            .putExtra("phone", phone)
                            .putExtra("mail", mail)
                            .putExtra("verifyCode", code));
                    // Finishing here means going back from the password screen skips the code
                    // step.
                    finish();
                } else {
                    Toast.makeText(FindPasswordActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(FindPasswordActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
