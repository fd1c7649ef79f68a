/*
 * Registers an organisation using its name, an email address, a password and a verification code
 * sent to that email, then opens the success screen. Every click goes through onClick, which first
 * re-reads all five inputs into the string fields. getCode and register, and their callbacks, use
 * those fields, so they see the values from the latest click. Requesting a code needs only a
 * well-formed email. Submitting runs a fixed chain of checks and stops at the first failure. The
 * progress dialog built in initView is shown just before register and hidden in both of its
 * callbacks.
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
import com.wk.mobilesign.activity.Mine.AgreementActivity;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.CountDownTimerUtils;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.MainBean;

/**
 * 注册——单位注册
 */

public class RegisterCompanylActivity extends BaseActivity implements View.OnClickListener {
    private EditText etName;//单位名称
    private EditText etMail;//邮箱
    private EditText etPassword;//设置密码
    private EditText etPasswordConfirm;//确认密码
    private EditText etCode;//验证码
    private TextView tvCode;//获取验证码
    private ImageView ivSelect;//用户协议选择
    private TextView tvAgreement;//用户协议
    private TextView tvNext; //下一步
    /**
     * These cached input values are overwritten at the top of every click and later sent by
     * getCode and register.
     */
    private String name = "";//单位名称
    private String mail = "";//邮箱
    private String password = "";//密码
    private String passwordConfirm = "";//确认密码
    private String code = "";//验证码
    /**
     * Agreement checkbox state as an int, 0 for unchecked and 1 for checked; submitting is refused
     * while it is 0.
     */
    private int isSelect = 0;//是否同意用户协议

    @Override
    public int intiLayout() {
        return R.layout.activity_register_companyl;
    }

    @Override
    public void initView() {
        etName = findViewById(R.id.et_register_company_name);
        etMail = findViewById(R.id.et_register_company_mail);
        etPassword = findViewById(R.id.et_register_company_password);
        etPasswordConfirm = findViewById(R.id.et_register_company_password_confirm);
        etCode = findViewById(R.id.et_register_company_code);
        tvCode = findViewById(R.id.tv_register_company_get_code);
        ivSelect = findViewById(R.id.iv_register_company_select);
        tvAgreement = findViewById(R.id.tv_register_company_agreement);
        tvNext = findViewById(R.id.tv_register_company_next);
        tvCode.setOnClickListener(this);
        ivSelect.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        // The dialog is created once here so that the submit branch can show it and the register
        // callbacks can hide it.
        createMyDialog("请稍候···");
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        name = etName.getText().toString().trim();
        mail = etMail.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        passwordConfirm = etPasswordConfirm.getText().toString().trim();
        code = etCode.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_register_company_get_code:
                //获取验证码
                if (TextUtils.isEmpty(mail)) {
                    Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!WKUtils.isEmail(mail)) {
                    Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The 60-second countdown, ticking every 1000 ms, starts as soon as the request is
                // issued, not when the reply arrives, so it runs even if sending fails.
                getCode();
                //获取验证码倒计时
                new CountDownTimerUtils(tvCode, 60000, 1000).start();
                break;
            case R.id.iv_register_company_select:
                // Each tap flips the value between 0 and 1 and swaps the icon to match.
                if (isSelect == 0) {
                    ivSelect.setImageResource(R.mipmap.img_checked);
                    isSelect = 1;
                } else {
                    ivSelect.setImageResource(R.mipmap.img_unchecked);
                    isSelect = 0;
                }
                break;
            case R.id.tv_register_company_agreement:
                //用户协议
                Intent intent = new Intent(this, AgreementActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_register_company_next:
                // The checks run in this order and return at the first failure, so with an empty
                // name and a bad email only the name message is shown.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(this, "请输入单位名称", Toast.LENGTH_SHORT).show();
                    return;
                }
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
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(passwordConfirm)) {
                    Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                //密码不小于6位
                if (password.length() < 6) {
                    Toast.makeText(this, "密码位数不能小于6位", Toast.LENGTH_SHORT).show();
                    return;
                }
                //两次密码输入一致
                if (!password.equals(passwordConfirm)) {
                    Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isSelect == 0) {
                    Toast.makeText(this, "请先同意《用户协议》", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is shown before the asynchronous call, and register's success and
                // failure callbacks each hide it.
                showMyDialog();
                register();
                break;
        }
    }

    /**
     * 邮箱获取验证码
     */
    private void getCode() {
        // Device id from shared preferences, or an empty string when none has been saved.
        String deviceId = SPUtils.getString("deviceId", "");
        SendRequest.getMailCodes(mail, deviceId, new MOkCallBack() {
            @Override
            public void onSuccess(String successJson) {
                Log.e("wkSuccess", successJson);
                // A body containing "<html>" is an HTML page rather than JSON, so it is reported
                // and not parsed.
                if (successJson.contains("<html>")) {
                    Toast.makeText(RegisterCompanylActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(successJson, MainBean.class);
                // Status 0 means the code was sent. Any other status shows the server's msg, and
                // appending "" turns a null msg into the text "null".
                if (mBean.getStatus() == 0) {
                    Toast.makeText(RegisterCompanylActivity.this, "验证码发送成功，请到邮箱查看", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterCompanylActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable failureMsg) {
                Log.e("wkFailure", failureMsg.toString());
                Toast.makeText(RegisterCompanylActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 单位注册
     */
    private void register() {
        SendRequest.regCompany(mail, code, password, name, new MOkCallBack() {
            @Override
            public void onSuccess(String successJson) {
                // The dialog is hidden before any branch runs, so the HTML and error-status paths
                // also close it.
                hideMyDialog();
                Log.e("wkSuccess", successJson);
                if (successJson.contains("<html>")) {
                    Toast.makeText(RegisterCompanylActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(successJson, MainBean.class);
                if (mBean.getStatus() == 0) {
                    // Name and email are saved only after the server accepts the registration.
                    SPUtils.setString("companyName", name);
                    SPUtils.setString("Email", mail);
                    // The success screen gets type 1, where the personal flow sends 0, along with
                    // the email as the account and the password. finish drops this screen so Back
                    // does not return to the filled form.
                    startActivity(new Intent(RegisterCompanylActivity.this, RegisterSuccessActivity.class).putExtra("type", 1).putExtra("pnoraccount", mail).putExtra("userPwd", password));
                    finish();
                } else {
                    Toast.makeText(RegisterCompanylActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable failureMsg) {
                // A failed request also hides the dialog, so the screen is not left blocked.
                hideMyDialog();
                Log.e("wkFailure", failureMsg.toString());
                Toast.makeText(RegisterCompanylActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
