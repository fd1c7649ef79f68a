/*
 * Collects a phone number and SMS code and, in registration mode, a password, then posts them
 * through SendRequest.regOrBind. The mode comes from the "fromType" extra read in initData. Value
 * 0 shows the password fields and the agreement row; any other value hides them and turns the
 * submit into a WeChat bind for the passed wxid. onClick re-reads every field, then routes to
 * getCode, the agreement toggle, the agreement page or the submit checks. Each network callback
 * first rejects bodies containing "<html>" and then treats status 0 as success. Registration
 * success opens RegisterSuccess3Activity with the credentials, while bind success sends a new
 * SendAuth request and closes.
 */
package com.wk.mobilesign.activity.Login;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.Mine.AgreementActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.CountDownTimerUtils;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.MainBean;

public class Register3Activity extends BaseActivity implements View.OnClickListener {

    private EditText etPhone, etCode, etPassword, etPasswordConfirm;
    private ImageView ivSelect;
    private TextView tvType, tvCode, tvAgreement, tvNext;
    private LinearLayout llAgreement;
    private View vLine3, vLine4;

    private int fromType = 0;     // 0--注册(默认)  1--微信绑定

    private String wxid = "";
    /**
     * Agreement checkbox state, starting unchecked (0). Registration is refused while it stays 0;
     * binding ignores it.
     */
    private int isSelect = 0;
    /**
     * Refreshed from the fields at the start of each onClick, so getCode, register and wxBind send
     * what was on screen at the click.
     */
    private String phone = "", code = "", password = "";
    private String passwordConfirm = "";
    /**
     * Loaded from the ms_appid string resource in initData and sent with every regOrBind call.
     */
    private String appid = "";   //app的id

    @Override
    public int intiLayout() {
        return R.layout.activity_register3;
    }

    @Override
    public void initView() {
        tvType = findViewById(R.id.tv_register3_type);
        etPhone = findViewById(R.id.et_register3_phone);
        etCode = findViewById(R.id.et_register3_code);
        tvCode = findViewById(R.id.tv_register3_get_code);
        etPassword = findViewById(R.id.et_register3_password);
        etPasswordConfirm = findViewById(R.id.et_register3_password_confirm);
        llAgreement = findViewById(R.id.ll_register3_agreement);
        ivSelect = findViewById(R.id.iv_register3_select);
        tvAgreement = findViewById(R.id.tv_register3_agreement);
        tvNext = findViewById(R.id.tv_register3_next);

        vLine3 = findViewById(R.id.v_register3_line3);
        vLine4 = findViewById(R.id.v_register3_line4);

        tvCode.setOnClickListener(this);
        ivSelect.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
        tvNext.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // A missing extra defaults to 0, which means registration. wxid has no default and is
        // whatever the caller put; LoginActivity's register link passes an empty string.
        fromType = getIntent().getIntExtra("fromType", 0);
        wxid = getIntent().getStringExtra("wxid");

        appid = getString(R.string.ms_appid);
        // The password, confirm field, separator lines and agreement row are shown or hidden
        // together, matching which checks onClick applies in each mode.
        if (0 == fromType) {
            tvType.setText("用户注册");
            etPassword.setVisibility(View.VISIBLE);
            vLine3.setVisibility(View.VISIBLE);
            etPasswordConfirm.setVisibility(View.VISIBLE);
            vLine4.setVisibility(View.VISIBLE);
            llAgreement.setVisibility(View.VISIBLE);
        } else {
            tvType.setText("用户绑定");
            etPassword.setVisibility(View.GONE);
            vLine3.setVisibility(View.GONE);
            etPasswordConfirm.setVisibility(View.GONE);
            vLine4.setVisibility(View.GONE);
            llAgreement.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // In bind mode the password fields are hidden but still read, and their text is passed to
        // regOrBind.
        phone = etPhone.getText().toString().trim();
        code = etCode.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        passwordConfirm = etPasswordConfirm.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_register3_get_code:        // 获取验证码
                // Validation stops at the first failing rule with a toast: empty phone first, then
                // the WKUtils.isPhone format check.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!WKUtils.isPhone(phone)) {
                    Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The 60000 ms countdown with 1000 ms ticks starts before the request, so it runs
                // even if sending the code then fails.
                new CountDownTimerUtils(tvCode, 60000, 1000).start();
                getCode();
                break;
            case R.id.iv_register3_select:      // 同意协议
                if (isSelect == 0) {
                    ivSelect.setImageResource(R.mipmap.img_checked);
                    isSelect = 1;
                } else {
                    ivSelect.setImageResource(R.mipmap.img_unchecked);
                    isSelect = 0;
                }
                break;
            case R.id.tv_register3_agreement:       // 协议
                startActivity(new Intent(this, AgreementActivity.class));
                break;
            case R.id.tv_register3_next:        // 下一步
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!WKUtils.isPhone(phone)) {
                    Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Password rules apply only in registration mode, in this order: both fields
                // filled, at least 6 characters (a 5-character password is rejected), the two
                // equal, agreement accepted.
                if (0 == fromType) {
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.isEmpty(passwordConfirm)) {
                        Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (password.length() < 6) {
                        Toast.makeText(this, "密码位数不能小于6位", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!password.equals(passwordConfirm)) {
                        Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (isSelect == 0) {
                        Toast.makeText(this, "请先同意《用户协议》", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Both paths call the same endpoint and differ only in how they handle a
                // successful reply.
                if (0 == fromType) {
                    register();
                } else {
                    wxBind();
                }
                break;
        }
    }

    private void getCode() {
        // Uses the device id that LoginActivity stored, and is empty when no login attempt has
        // saved one.
        String deviceId = SPUtils.getString("deviceId", "");
        SendRequest.CODES(phone, deviceId, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                // A body containing "<html>" is reported as unusable without being parsed.
                if (response.contains("<html>")) {
                    Toast.makeText(Register3Activity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    // Parsed into MainBean. Status 0 toasts success; otherwise the server msg is
                    // shown, and the "" + prefix turns a null msg into the text "null".
                    MainBean mBean = JSON.parseObject(response, MainBean.class);
                    if (mBean.getStatus() == 0) {
                        Toast.makeText(Register3Activity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Register3Activity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(Register3Activity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void register() {

        SendRequest.regOrBind(phone, code, password, wxid, appid, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    Toast.makeText(Register3Activity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {

                    JSONObject jsonObject = JSON.parseObject(response);
                    // fastjson's getIntValue yields 0 when status is absent, so a JSON body
                    // without status takes the success branch.
                    if (jsonObject.getIntValue("status") == 0) {
                        SPUtils.setString("phoneNumber", phone);
                        // The phone and plain password go to the success screen as pnoraccount and
                        // userPwd, with fromType 0, and then this activity finishes.
                        startActivity(new Intent(Register3Activity.this, RegisterSuccess3Activity.class)
                                .putExtra("fromType", 0).putExtra("pnoraccount", phone).putExtra("userPwd", password));
                        finish();
                    } else {
                        //注册失败
                        Log.e("wk", "注册失败" + "msg==" + jsonObject.getString("msg"));
                        Toast.makeText(Register3Activity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(Register3Activity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void wxBind() {

        // The same call as register. password carries the hidden field's text, and wxid carries
        // the extra received in initData.
        SendRequest.regOrBind(phone, code, password, wxid, appid, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    Toast.makeText(Register3Activity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = JSON.parseObject(response);
                    if (jsonObject.getIntValue("status") == 0) {
                        SPUtils.setString("phoneNumber", phone);
                        Toast.makeText(Register3Activity.this, "绑定成功", Toast.LENGTH_SHORT).show();

                        //调用微信登录
                        SendAuth.Req req = new SendAuth.Req();
                        //应用的作用域，获取个人信息
                        req.scope = "snsapi_userinfo";
                        //用于保持请求和回调的状态，授权请求后原样带回给第三方
                        req.state = "ms_微信登录";
                        // After a successful bind, an authorization request with the same scope
                        // and state as LoginActivity's WX login is sent. This screen then closes
                        // without waiting for the reply.
                        MyApplication.iwxapi.sendReq(req);

                        finish();
                    } else {
                        //绑定失败
                        Log.e("wk", "绑定失败" + "msg==" + jsonObject.getString("msg"));
                        Toast.makeText(Register3Activity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Transport failures show a generic network toast on both paths, and nothing is
                // retried.
                Log.e("wkFailure", e.toString());
                Toast.makeText(Register3Activity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
