/*
 * A change-password form. modifyPwd checks the old, new and confirmation fields in order, then
 * sends them with the stored passCode. The server message is shown for every parsed reply, and the
 * screen closes only on status 0. A wait dialog prepared in initData covers the request.
 */
package com.wk.mobilesign.activity.Mine;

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
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.bean.MainBean;

/**
 * 修改密码
 */
public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private EditText etOldPwd;
    private EditText etNewPwd;
    private EditText etNewPwd2;
    private TextView tvConfirm;

    @Override
    public int intiLayout() {
        return R.layout.activity_modify_pwd;
    }

    @Override
    public void initView() {
        ivBack = findViewById(R.id.iv_modify_pwd_back);
        etOldPwd = findViewById(R.id.et_modify_pwd_old);
        etNewPwd = findViewById(R.id.et_modify_pwd_new);
        etNewPwd2 = findViewById(R.id.et_modify_pwd_confirm);
        tvConfirm = findViewById(R.id.tv_modify_password_confirm);

        ivBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The dialog is created once here. modifyPwd shows it and both callbacks hide it.
        createMyDialog("请稍候···");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.iv_modify_pwd_back){
            finish();
        }else if(id==R.id.tv_modify_password_confirm){
            modifyPwd();
        }
    }

    /**
     * Each check shows a toast and returns, in this order: old present, new present, new differs
     * from old, new at least 6 characters, confirmation present, and confirmation equals new. For
     * example, old "abc123" with new "abc12" fails the length check before the confirmation is
     * examined.
     */
    private void modifyPwd() {
        String oldPwd = etOldPwd.getText().toString().trim();
        String newPwd = etNewPwd.getText().toString().trim();
        String newPwd2 = etNewPwd2.getText().toString().trim();
        // Stored at login. An empty string is sent if no passCode is stored.
        String passCode = SPUtils.getString("passCode", "");

        if (TextUtils.isEmpty(oldPwd)) {
            Toast.makeText(this,"请输入原密码",Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(newPwd)) {
            Toast.makeText(this,"请输入新密码",Toast.LENGTH_SHORT).show();
            return;
        }

        // Compared after trimming, so " abc123 " equals "abc123".
        if(newPwd.equals(oldPwd)){
            Toast.makeText(this,"新密码不能与原密码相同",Toast.LENGTH_SHORT).show();
            return;
        }

        if(newPwd.length() < 6){
            Toast.makeText(this,"密码位数不能小于6位",Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(newPwd2)) {
            Toast.makeText(this,"请输入确认新密码",Toast.LENGTH_SHORT).show();
            return;
        }

        if(!newPwd.equals(newPwd2)){
            Toast.makeText(this,"两次密码输入不一致",Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog appears only once every check has passed, so rejected input never leaves it
        // open.
        showMyDialog();

        String appid = getString(R.string.ms_appid);
        SendRequest.changePwd(oldPwd, newPwd, passCode, "", "", appid, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                // The dialog is hidden first on every outcome, including the HTML-page case.
                hideMyDialog();
                Log.e("wkSuccess",response);
                if(response.contains("<html>")){
                    Toast.makeText(ModifyPwdActivity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                    return;
                }

                MainBean mBean = JSON.parseObject(response,MainBean.class);
                // Shown for both success and failure. If msg is null, the concatenation displays
                // "null".
                Toast.makeText(ModifyPwdActivity.this,""+mBean.getMsg(),Toast.LENGTH_SHORT).show();
                // Only status 0 closes the screen. Otherwise the form stays open with its input
                // kept.
                if(mBean.getStatus()==0){
                    //修改成功时
                    finish();
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                hideMyDialog();
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(ModifyPwdActivity.this,"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
