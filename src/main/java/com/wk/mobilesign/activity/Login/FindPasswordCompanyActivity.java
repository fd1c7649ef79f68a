/*
 * Mail-based version of the first recovery step, following the same flow as the phone screen. The
 * get-code button checks the address with WKUtils.isEmail, asks for a code through
 * SendRequest.getMailCodes with the device id and starts a 60-second countdown. The next button
 * checks mail and code, shows the progress dialog and calls checkCode. A verifyCode reply with
 * status 0 opens ConfirmPasswordActivity with phone, mail and code as extras and finishes this
 * screen.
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
import com.wk.mobilesign.utils.CountDownTimerUtils;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.MainBean;

/**
 * 用邮箱找回密码
 */
public class FindPasswordCompanyActivity extends BaseActivity implements View.OnClickListener {
    private EditText etMail, etCode;
    private TextView tvCode, tvNext;
    /**
     * phone is never assigned here, so verifyCode and ConfirmPasswordActivity get an empty phone;
     * mail and code are re-read on every click.
     */
    private String phone = "", mail = "", code = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_find_password_company;
    }

    @Override
    public void initView() {
        etMail = (EditText) findViewById(R.id.et_find_password_company_mail);
        etCode = (EditText) findViewById(R.id.et_find_password_company_code);
        tvCode = (TextView) findViewById(R.id.tv_find_password_company_get_code);
        tvNext = (TextView) findViewById(R.id.tv_find_password_company_next);

        tvCode.setOnClickListener(this);
        tvNext.setOnClickListener(this);

        createMyDialog("请稍候···");
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        // Read and trimmed on each click, so the checks below use the current field text.
        mail = etMail.getText().toString().trim();
        code = etCode.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_find_password_company_get_code:
                if (TextUtils.isEmpty(mail)) {
                    Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The empty check comes first, so a blank field and a malformed address get
                // different messages.
                if (!WKUtils.isEmail(mail)) {
                    Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                getCode();
                // Started as soon as the request is issued, not when it succeeds; 60000 ms with
                // 1000 ms ticks gives 60 ticks.
                new CountDownTimerUtils(tvCode, 60000, 1000).start();
                break;
            case R.id.tv_find_password_company_next:
                if (TextUtils.isEmpty(mail)) {
                    Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!WKUtils.isEmail(mail)) {
                    Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shown here and hidden only in checkCode's callbacks.
                showMyDialog();
                checkCode();
                break;
        }
    }

    /**
     * Requests a code for the current mail with the stored device id; the progress dialog is not
     * used, so the screen stays interactive while waiting.
     */
    private void getCode() {
        String deviceId = SPUtils.getString("deviceId", "");
        SendRequest.getMailCodes(mail, deviceId, new MOkCallBack() {
            @Override
            public void onSuccess(String s) {
                Log.e("wkSuccess", s);
                // An HTML body is taken as an error page and is not parsed as JSON.
                if (s.contains("<html>")) {
                    Toast.makeText(FindPasswordCompanyActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(s, MainBean.class);
                // Status 0 shows a fixed toast telling the user to check the mailbox; other
                // statuses show the server's message.
                if (mBean.getStatus() == 0) {
                    Toast.makeText(FindPasswordCompanyActivity.this, "验证码发送成功，请到邮箱查看", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FindPasswordCompanyActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(FindPasswordCompanyActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 验证验证码
     */
    private void checkCode() {
        // The same verifyCode call as the phone screen, here with an empty phone and the typed
        // mail.
        SendRequest.verifyCode(phone, code, mail, new MOkCallBack() {
            @Override
            public void onSuccess(String s) {
                // Hidden before the HTML check, so every outcome dismisses the dialog.
                hideMyDialog();
                Log.e("wkSuccess", s);
                if (s.contains("<html>")) {
                    Toast.makeText(FindPasswordCompanyActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(s, MainBean.class);
                if (mBean.getStatus() == 0) {
                    // The extras keys match the phone flow, so ConfirmPasswordActivity reads both
                    // paths the same way.
                    startActivity(new Intent(FindPasswordCompanyActivity.this, ConfirmPasswordActivity.class)
                            .putExtra("phone", phone)
                            .putExtra("mail", mail)
                            .putExtra("verifyCode", code));
                    // Finishing here means going back from the password screen skips the code
                    // step.
                    finish();
                } else {
                    Toast.makeText(FindPasswordCompanyActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // The dialog is dismissed on network failure too, so it never stays up after a
                // failed request.
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(FindPasswordCompanyActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
