/*
 * Shown after registration. It logs in with the account and password from the intent and, on
 * status 0, saves the auto-login choice and passCode. The type extra picks the button label and
 * whether the personal or company identity flow starts. The other button returns to the login
 * screen.
 */
package com.wk.mobilesign.activity.Login;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.IdentityUtils;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.bean.LoginBean;

/**
 * 注册成功
 */
public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvIdentify;
    private TextView tvLookLook;
    /**
     * Defaults to 1 when the extra is missing. It is written to the isAutoLogin pref only after a
     * status-0 login.
     */
    private int isSelect;
    /**
     * Only 0 means personal. Any other value, including the default -1, selects the company label
     * and company flow.
     */
    private int type = -1;

    @Override
    public int intiLayout() {
        return R.layout.activity_register_success;
    }

    @Override
    public void initView() {
        tvIdentify = findViewById(R.id.tv_register_success_identify);
        tvLookLook = findViewById(R.id.tv_register_success_look_look);

        tvIdentify.setOnClickListener(this);
        tvLookLook.setOnClickListener(this);

        isSelect = getIntent().getIntExtra("isSelect", 1);
        type = getIntent().getIntExtra("type", -1);
        // For example, type 0 gives "实名认证", while type 1 or a missing extra gives "单位认证".
        if(type==0){
            tvIdentify.setText("实名认证");
        }else{
            tvIdentify.setText("单位认证");
        }

    }

    @Override
    public void initData() {
        // Closes the login screen, if one is held, so back does not return to it.
        if(LoginActivity.loginActivity!=null){
            LoginActivity.loginActivity.finish();
        }

        String pnoraccount= getIntent().getStringExtra("pnoraccount");
        String userPwd = getIntent().getStringExtra("userPwd");
        String deviceCode = SPUtils.getString("deviceId", "");
        String appid = getString(R.string.ms_appid);

        SendRequest.Login(pnoraccount, userPwd, deviceCode, appid, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                // 响应中含有passCode，不打印全文
                Log.e("wkSuccess","response length=="+response.length());
                // An HTML page instead of JSON ends the callback before parsing.
                if(response.contains("<html>")){
                    Log.e("wk","无法从后台拿到数据，请尝试重新打开");
                    Toast.makeText(RegisterSuccessActivity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                    return;
                }

                LoginBean mBean = JSON.parseObject(response,LoginBean.class);
                if(mBean.getStatus()==0){
                    // A failed login leaves any earlier isAutoLogin value untouched.
                    SPUtils.setInt("isAutoLogin",isSelect);
                    //0不登录，1登录
                    SPUtils.setString("passCode",mBean.getData().getPassCode());
                }else{
                    Toast.makeText(RegisterSuccessActivity.this,"自动登录失败，请重新登录",Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(RegisterSuccessActivity.this,"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.tv_register_success_identify){
            //身份认证
            if(type==0) {
                // Uses the same type test as the label in initView, so the flow started matches
                // the button text.
                IdentityUtils.identityPerson(this);
            }else{
                IdentityUtils.identityCompany(this);
            }
            finish();
        }else if(id==R.id.tv_register_success_look_look){
            //随便看看
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
