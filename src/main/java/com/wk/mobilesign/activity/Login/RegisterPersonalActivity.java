/*
 * Registers a person using a phone number, a verification code requested for that number and a
 * password, then opens the success screen. Like the company flow, onClick copies the four trimmed
 * inputs into string fields before dispatching, and getCode and register send those fields. A link
 * switches to company registration, but initView hides it when the "allowRealName" setting is "1"
 * or "0". The int passed in as "isSelect" is kept in isSelect0 and forwarded unchanged to the
 * success screen. It is separate from isSelect, which holds this screen's agreement checkbox.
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
import com.wk.mobilesignaar.settings.Setting;

/**
 * 个人注册
 */

public class RegisterPersonalActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvToCompany;//切换到单位注册
    private EditText etPhone;//手机号
    private EditText etCode;//验证码
    private TextView tvCode;//获取验证码
    private EditText etPassword;//设置密码
    private EditText etPasswordConfirm;//确认密码
    private ImageView ivSelect;//用户协议选择
    private TextView tvAgreement;//用户协议
    private TextView tvNext; //下一步
    /**
     * Agreement checkbox state, 0 for unchecked and 1 for checked; it is toggled by the select
     * icon and must be 1 before submitting.
     */
    private int isSelect = 0;//是否同意用户协议
    private String phone = "";//手机号
    private String code = "";//验证码
    private String password = "";//密码
    private String passwordConfirm = "";//确认密码
    /**
     * Set once in initView and never changed here; it is only forwarded when registration
     * succeeds.
     */
    private int isSelect0;//上一页传入的isSelect，注册成功后继续传递

    @Override
    public int intiLayout() {
        return R.layout.activity_register_personal;
    }

    @Override
    public void initView() {
        tvToCompany = findViewById(R.id.tv_register_personal_to_company);
        etPhone = findViewById(R.id.et_register_personal_phone);
        etCode = findViewById(R.id.et_register_personal_code);
        tvCode = findViewById(R.id.tv_register_personal_get_code);
        etPassword = findViewById(R.id.et_register_personal_password);
        etPasswordConfirm = findViewById(R.id.et_register_personal_password_confirm);
        ivSelect = findViewById(R.id.iv_register_personal_select);
        tvAgreement = findViewById(R.id.tv_register_personal_agreement);
        tvNext = findViewById(R.id.tv_register_personal_next);
        tvToCompany.setOnClickListener(this);
        tvCode.setOnClickListener(this);
        ivSelect.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        // The setting is read twice. A value of "1" or "0" hides the company link, and any other
        // value leaves it visible.
        if (Setting.getSetting(getApplicationContext(), "allowRealName").equals("1") || Setting.getSetting(getApplicationContext(), "allowRealName").equals("0")) {
            tvToCompany.setVisibility(View.GONE);
        }
        createMyDialog("请稍候···");
        // Defaults to 1 when the starting intent carries no "isSelect" extra.
        isSelect0 = getIntent().getIntExtra("isSelect", 1);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        // The inputs are re-read on every click, including the company-switch and agreement taps,
        // so the fields always match the latest text.
        phone = etPhone.getText().toString().trim();
        code = etCode.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        passwordConfirm = etPasswordConfirm.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_register_personal_to_company:
                //切换到单位注册
                startActivity(new Intent(this, RegisterCompanylActivity.class));
                finish();
                break;
            case R.id.tv_register_personal_get_code:
                //获取验证码
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This is the same phone check that submit uses, so a number accepted here also
                // passes that step on submit.
                if (!WKUtils.isPhone(phone)) {
                    Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                getCode();
                //获取验证码倒计时
                new CountDownTimerUtils(tvCode, 60000, 1000).start();
                break;
            case R.id.iv_register_personal_select:
                if (isSelect == 0) {
                    ivSelect.setImageResource(R.mipmap.img_checked);
                    isSelect = 1;
                } else {
                    ivSelect.setImageResource(R.mipmap.img_unchecked);
                    isSelect = 0;
                }
                break;
            case R.id.tv_register_personal_agreement:
                //用户协议
                Intent intent = new Intent(this, AgreementActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_register_personal_next:
                // The checks stop at the first failure in this order: phone, phone format, code,
                // password, confirmation, length, match, agreement.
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
                // The dialog stays up until one of register's callbacks hides it.
                showMyDialog();
                register();
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        // Device id saved in shared preferences, or an empty string when none has been saved.
        String deviceId = SPUtils.getString("deviceId", "");
        SendRequest.CODES(phone, deviceId, new MOkCallBack() {
            @Override
            public void onSuccess(String successJson) {
                Log.e("wkSuccess", successJson);
                // A reply containing "<html>" is treated as a page, not JSON, and is not parsed.
                if (successJson.contains("<html>")) {
                    Toast.makeText(RegisterPersonalActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(successJson, MainBean.class);
                // Status 0 is a successful send. Any other status shows the server's msg, and a
                // null msg shows as "null".
                if (mBean.getStatus() == 0) {
                    Toast.makeText(RegisterPersonalActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterPersonalActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable failureMsg) {
                Log.e("wkFailure", failureMsg.toString());
                Toast.makeText(RegisterPersonalActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 个人注册
     */
    private void register() {
        SendRequest.Register(phone, code, password, new MOkCallBack() {
            @Override
            public void onSuccess(String successJson) {
                // The dialog is hidden first, so every success-path outcome, including the HTML
                // and error-status cases, closes it.
                hideMyDialog();
                Log.e("wkSuccess", successJson);
                if (successJson.contains("<html>")) {
                    Toast.makeText(RegisterPersonalActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(successJson, MainBean.class);
                if (mBean.getStatus() == 0) {
                    // Only the phone number is stored locally; the company flow stores the name
                    // and email instead.
                    SPUtils.setString("phoneNumber", phone);
                    // The success screen gets type 0, where the company flow sends 1, along with
                    // the phone as the account, the password, and isSelect0 exactly as it was
                    // received.
                    startActivity(new Intent(RegisterPersonalActivity.this, RegisterSuccessActivity.class).putExtra("isSelect", isSelect0).putExtra("type", 0).putExtra("pnoraccount", phone).putExtra("userPwd", password));
                    finish();
                } else {
                    Toast.makeText(RegisterPersonalActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable failureMsg) {
                // The dialog is hidden on failure too, so the form is usable again after the
                // network error toast.
                hideMyDialog();
                Log.e("wkFailure", failureMsg.toString());
                Toast.makeText(RegisterPersonalActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
